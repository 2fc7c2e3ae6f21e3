/*
 * Renders the multi-target A3 editor entry, always marked active, and turns the shared brightness
 * float into a whole percentage each time it composes.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState

internal class LightHomeBrightnessEditorContent(
    private val a3Control: A3UiControl?,
    private val multiControlTargets: List<A3MultiTarget>,
    private val onSelectMultiTarget: (String) -> Boolean,
    private val brightness: MutableFloatState,
) {
    @Composable
    operator fun invoke() {
        A3EditorEntry(
            kind = A3EditorKind.MULTI,
            control = a3Control,
            brightnessPercent = brightness.readLightHomeBrightness().lightHomeBrightnessPercent(),
            multiTargets = multiControlTargets,
            onSelectMultiTarget = onSelectMultiTarget,
            active = true,
        )
    }
}

/**
 * Truncates, then clamps: 0.755 gives 75, 1.2 gives 120, which is clamped to 100, and negative
 * values become 0.
 */
private fun Float.lightHomeBrightnessPercent(): Int =
    (this * 100).toInt().coerceIn(0, 100)

private fun MutableFloatState.readLightHomeBrightness(): Float = floatValue
