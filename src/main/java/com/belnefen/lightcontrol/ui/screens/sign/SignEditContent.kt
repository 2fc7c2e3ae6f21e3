/*
 * Builds the editing panel for a sign draft inside a column. The caller owns the draft, preset and
 * colorTarget states, and this code reads and writes them directly. A header row picks a preset
 * through a dropdown. A scene block appears only while the draft has a scene. Collapsible sections
 * then pass the same draft state on to the section composables. Every edit swaps in a new draft
 * made with `copy`, so reassigning `draft.value` triggers recomposition. When reducedMotion is
 * set, the motion controls are disabled and the hint text changes.
 */
package com.belnefen.lightcontrol.ui.screens.sign

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
fun ColumnScope.SignEditContent(
    draft: MutableState<SignDraft>,
    preset: MutableState<String>,
    colorTarget: MutableState<String>,
    reducedMotion: Boolean
) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier) {
        Text("显示设置", fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        // The open flag is kept locally with remember, so it survives recomposition but never
        // becomes part of the draft.
        var expanded by remember { mutableStateOf(false) }
        Box {
            TextButton(
                { expanded = true },
                colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurface)
            ) { Text("预设") }
            DropdownMenu(expanded, { expanded = false }) {
                presetLibrary.forEach { item ->
                    DropdownMenuItem(
                        text = { Text(item.label) },
                        trailingIcon = { if (item.value == preset.value) Icon(Icons.Rounded.Check, null) },
                        onClick = {
                            preset.value = item.value
                            expanded = false
                        }
                    )
                }
            }
        }
    }

    // An empty scene string means no scene, so this whole block disappears once the scene is
    // cleared.
    if (draft.value.scene.isNotEmpty()) {
        // The heading is taken from `SignDraft.presets` at the scene's position in this four-name
        // list; for example, "rain" gives index 2.
        Text(SignDraft.presets[listOf("titan", "blossom", "rain", "sunset").indexOf(draft.value.scene)])
        Text(
            text = sceneDesc(draft.value.scene),
            fontSize = 12.sp,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f)
        )
        // Under reducedMotion the toggle is disabled but still shows the stored `sceneMoves`
        // value.
        SignToggle(
            label = "动态背景",
            checked = draft.value.sceneMoves,
            enabled = !reducedMotion,
            onCheckedChange = { value -> draft.value = draft.value.copy(sceneMoves = value) }
        )
        if (reducedMotion) {
            Text(
                "系统已开启减少动态效果，背景保持静止。",
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f)
            )
        }
        // The speed slider is shown only while the scene moves, and its value is limited to
        // 0.4–1.6.
        if (draft.value.sceneMoves) {
            SignSlider(
                label = "背景速度",
                value = draft.value.sceneSpeed,
                range = 0.4f..1.6f,
                enabled = !reducedMotion,
                onValueChange = { value -> draft.value = draft.value.copy(sceneSpeed = value) }
            )
        }
        Text(
            "播放或暂停会同时控制背景；关闭场景背景后可使用背景照片与彩虹。",
            fontSize = 12.sp,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f)
        )
        // Resetting the scene to an empty string hides this block on the next recomposition.
        TextButton({ draft.value = draft.value.copy(scene = "") }) { Text("恢复默认背景") }
    }

    Text(
        "预设会替换文字和显示设置，保存常用语后可随时恢复。",
        fontSize = 12.sp
    )

    // Only the text section starts expanded; the other sections use the `SignSection` default.
    SignSection("文字 · 字号与字体", defaultOpen = true) {
        TextSettingsSection(draft)
    }
    SignSection("颜色 · 文字、背景与发光") {
        SignSectionContent(draft, colorTarget)
    }
    SignSection("运动 · 方向、速度与闪烁") {
        SignSectionScroll(draft, reducedMotion = reducedMotion)
    }
    SignSection("LED · 点阵覆盖") {
        SignSectionLed(draft)
    }
    SignSection("更多 · 描边与粒子") {
        with(SignSectionContent(draft, colorTarget, reducedMotion)) { SignSection() }
    }

    // The footer hint is chosen by reducedMotion.
    Text(
        if (reducedMotion) "已开启减少动态效果，闪烁和粒子暂停，彩虹固定。滚动可随时暂停。" else "可随时暂停预览或切换静态大字。",
        fontSize = 12.sp,
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f)
    )
}

/**
 * Any scene name not listed here, not only the fourth one, falls through to the last description.
 */
private fun sceneDesc(scene: String): String = when (scene) {
    "blossom" -> "花瓣缓缓飘动与柔光呼吸"
    "rain" -> "雨滴滑落、涟漪与霓虹倒影"
    "titan" -> "光框追光与金属流光"
    else -> "声浪流动、网格掠光与落日光晕"
}
