/*
 * Draws a grid of round color swatches, one for each entry in ThemeTones.presets, fitted to the
 * width that the caller's BoxWithConstraintsScope allows. The column count comes from that width,
 * presets are cut into rows of that many, and each cell shows its preset's primary color. A swatch
 * whose primary equals the current tones gets a thicker ink border and a check glyph. Tapping a
 * swatch passes onTones and that preset to context.controlUpdate.
 */
package com.belnefen.lightcontrol.ui.screens.settings

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

internal class ThemePresetGrid(
    private val tones: ThemeTones,
    private val ink: Color,
    private val context: Context,
    private val onTones: (ThemeTones) -> Unit,
) {
    /**
     * A row of n swatches needs 44n − 10 dp, so n = (maxWidth + 10) / 44 rounded down. For
     * example, a 300dp width gives 310 / 44 = 7 columns, which use 298dp. Widths under 34dp still
     * get one column.
     */
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // Each swatch is 34dp wide with 10dp spacing between swatches.
        val columns = ((scope.maxWidth.value + 10) / 44).toInt().coerceAtLeast(1)
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            ThemeTones.presets.chunked(columns).forEach { rowPresets ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Looping over columns rather than rowPresets leaves empty weighted cells in a
                    // short last row. Its swatches then line up under the columns above instead of
                    // stretching. Each cell's weight of 1f shares the spare width equally.
                    repeat(columns) { index ->
                        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                            // Selection compares primary colors only, so every preset sharing the
                            // current primary is marked.
                            rowPresets.getOrNull(index)?.let { (name, preset) ->
                                val selected = tones.primary == preset.primary
                                Box(
                                    modifier = Modifier
                                        .size(34.dp)
                                        .clip(CircleShape)
                                        .background(preset.primary)
                                        .border(
                                            if (selected) 3.dp else 1.5.dp,
                                            if (selected) ink else MaterialTheme.colorScheme.outlineVariant,
                                            CircleShape,
                                        )
                                        .clickable { context.controlUpdate(onTones, preset) }
                                        .semantics { contentDescription = "主题预设 $name" },
                                    contentAlignment = Alignment.Center,
                                ) {
                                    if (selected) {
                                        ThemeControlGlyph(
                                            "check",
                                            Color.White,
                                            Modifier.size(12.dp),
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
