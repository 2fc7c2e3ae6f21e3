/*
 * Draws one effect button's icon and one-line label in a column inside a row, reading the shared
 * selection, panel lock and pending-kind states. Every button is disabled while any switch is
 * pending or the panel holds a control lock, and the effect being switched shows a progress label
 * instead of its title.
 */
package com.belnefen.lightcontrol.ydp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnefen.lightcontrol.LightEffectGlyph
import com.belnefen.lightcontrol.lightEffectPresets

@Composable
internal fun RowScope.EffectButtonContent(
    effect: YdpEffect,
    selected: MutableState<String>,
    panelState: State<YdpState>,
    pending: MutableState<String>
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        val title = effect.title
        val isSelected = selected.value == effect.kind
        val iconModifier = Modifier
            .size(width = 30.dp, height = 20.dp)
            .clipToBounds()
        // Enabled only when controlLock is null and pending is the empty string, so a pending
        // switch to any effect disables all buttons.
        val enabled = panelState.value.controlLock == null && pending.value.isEmpty()
        // When no preset matches the kind, the glyph gets a null visual kind.
        val preset = lightEffectPresets().firstOrNull { it.kind == effect.kind }
        LightEffectGlyph(
            title,
            isSelected,
            iconModifier,
            enabled,
            preset?.visualKind
        )
        val label = if (pending.value == effect.kind) "切换中…" else effect.title
        Text(
            text = label,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 13.sp,
            softWrap = false,
            maxLines = 1
        )
    }
}
