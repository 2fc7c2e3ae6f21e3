package com.belnefen.lightcontrol.ui.screens.sign

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class SignSectionContent(
    private val draftState: MutableState<SignDraft>,
    private val colorTargetState: MutableState<String>,
    private val reducedMotion: Boolean
) {
    @Composable
    fun ColumnScope.SignSection() {
        // Handlers are remembered per state, so recompositions reuse them; each reads
        // draftState.value when called, copying the latest draft.
        SignToggle("文字描边", draftState.value.outline, onCheckedChange = remember(draftState) { { checked: Boolean -> draftState.value = draftState.value.copy(outline = checked) } })
        // The colour target is set to this row's own label.
        if (draftState.value.outline) ColorRow("描边色", draftState.value.outlineColor, remember(draftState) { { color: String -> draftState.value = draftState.value.copy(outlineColor = color) } }, remember(colorTargetState) { { colorTargetState.value = "描边色" } })
        // Reduced motion disables the toggle but keeps the stored particles value.
        SignToggle("星光粒子", draftState.value.particles, enabled = !reducedMotion, onCheckedChange = remember(draftState) { { checked: Boolean -> draftState.value = draftState.value.copy(particles = checked) } })
    }
}
