package com.belnefen.lightcontrol

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.belnefen.lightcontrol.ui.screens.light.DynamicEffectGlyph

/**
 * An effect's small glyph: its preset's visual kind drawn in the accent colour when selected, in
 * ink when not, muted when disabled; it moves only while selected. A null kind draws the plain wave.
 */
@Composable
fun LightEffectGlyph(
    title: String,
    selected: Boolean,
    modifier: Modifier,
    enabled: Boolean,
    visualKind: String?,
) {
    val color = when {
        !enabled -> muted
        selected -> MaterialTheme.colorScheme.primary
        else -> ink
    }
    DynamicEffectGlyph(visualKind.orEmpty(), color, selected && enabled, modifier.semantics { contentDescription = title })
}
