/*
 * Builds the sign editor's color, glow, outline and effect controls from one shared
 * MutableState<SignDraft>, and each change writes back a full copy of the draft. Pick buttons only
 * store a label string in colorTargetState, and whatever observes that state does the picking. The
 * top-level composable covers text and background colors, glow strength and the rainbow switch.
 * The class adds outline and particle switches and also takes a reduced-motion flag. Callbacks are
 * remembered per state object, so they survive recomposition.
 */
package com.belnefen.lightcontrol.ui.screens.sign

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp

/** 前景/背景颜色选择 + 发光（含强度）+ 彩虹背景开关 */
@Composable
fun ColumnScope.SignSectionContent(
    draftState: MutableState<SignDraft>,
    colorTargetState: MutableState<String>,
) {
    // The cached lambda reads draftState.value when it is called, so it copies the latest draft,
    // not the one from the first composition.
    val onForegroundChange = remember(draftState) { { colorHex: String -> draftState.value = draftState.value.copy(foreground = colorHex) } }
    // The label stored here is the same text as the row title, as are the "背景色" and "描边色" labels
    // below.
    val onForegroundPick = remember(colorTargetState) { { colorTargetState.value = "文字色" } }
    ColorRow("文字色", draftState.value.foreground, onForegroundChange, onForegroundPick)
    val onBackgroundChange = remember(draftState) { { colorHex: String -> draftState.value = draftState.value.copy(background = colorHex) } }
    val onBackgroundPick = remember(colorTargetState) { { colorTargetState.value = "背景色" } }
    ColorRow("背景色", draftState.value.background, onBackgroundChange, onBackgroundPick)
    val foregroundOverBackground = draftState.value.foreground
    val backgroundOverForegroundCheck = draftState.value.background
    // This is exact string equality, so "#FFFFFF" against "#ffffff" shows no hint, and the hint
    // stays hidden while rainbow is on.
    if (foregroundOverBackground == backgroundOverForegroundCheck && !draftState.value.rainbow) {
        val textOverBackgroundContrastHint = "文字与背景颜色相同，建议调整配色"
        Text(
            text = textOverBackgroundContrastHint,
            fontSize = 12.sp,
        )
    }
    val onGlowChange = remember(draftState) { { enabledValue: Boolean -> draftState.value = draftState.value.copy(glow = enabledValue) } }
    SignToggle("发光", draftState.value.glow, onCheckedChange = onGlowChange)
    // Turning glow off hides the slider but keeps glowStrength in the draft for when glow comes
    // back on.
    if (draftState.value.glow) {
        val glowStrength = draftState.value.glowStrength
        val glowStrengthRange = 0f..200f
        val onStrengthChange = remember(draftState) { { strengthValue: Float -> draftState.value = draftState.value.copy(glowStrength = strengthValue) } }
        SignSlider("发光强度", glowStrength, glowStrengthRange, onValueChange = onStrengthChange)
    }
    val rainbowEnabled = draftState.value.rainbow
    // 彩虹开关仅在未选择场景时可用
    val rainbowEnabled2 = draftState.value.scene.isEmpty()
    val onRainbowChange = remember(draftState) { { enabledValue: Boolean -> draftState.value = draftState.value.copy(rainbow = enabledValue) } }
    // The switch still shows the stored rainbow value when it is disabled by a non-empty scene.
    SignToggle("彩虹背景", rainbowEnabled, enabled = rainbowEnabled2, onCheckedChange = onRainbowChange)
    if (draftState.value.rainbow) {
        val rainbowChannelHint = "彩虹显示在图片上方；关闭后恢复原背景。减少动态效果时显示静止渐变。"
        Text(
            text = rainbowChannelHint,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
            fontSize = 12.sp,
        )
    }
}

/**
 * Holds the same two states as the composable above, plus a flag that gates motion effects.
 */
internal class SignSectionContent(
    private val draftState: MutableState<SignDraft>,
    private val colorTargetState: MutableState<String>,
    private val reducedMotion: Boolean
) {
    @Composable
    fun ColumnScope.SignSection() {
        SignToggle("文字描边", draftState.value.outline, onCheckedChange = remember(draftState) { { checked: Boolean -> draftState.value = draftState.value.copy(outline = checked) } })
        // The outline color row appears only while the outline is on, and outlineColor is kept
        // when the outline is turned off.
        if (draftState.value.outline) ColorRow("描边色", draftState.value.outlineColor, remember(draftState) { { color: String -> draftState.value = draftState.value.copy(outlineColor = color) } }, remember(colorTargetState) { { colorTargetState.value = "描边色" } })
        // Under reduced motion the switch is disabled but still shows the stored particles value.
        SignToggle("星光粒子", draftState.value.particles, enabled = !reducedMotion, onCheckedChange = remember(draftState) { { checked: Boolean -> draftState.value = draftState.value.copy(particles = checked) } })
    }
}
