/*
 * Builds the sign editor's text controls, all bound to one draft state. Each change stores a copy
 * of the SignDraft with one field replaced, so readers of the state see a new value.
 */
package com.belnefen.lightcontrol.ui.screens.sign

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

@Composable
fun ColumnScope.TextSettingsSection(draftState: MutableState<SignDraft>) {
    // 字号：范围 20-200
    SignSlider("字号", draftState.value.fontSize, 20f..200f) {
        draftState.value = draftState.value.copy(fontSize = it)
    }
    Text(
        "随展示区域等比例缩放；静态大字会缩小长句以完整显示。",
        fontSize = 12.sp,
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f)
    )
    val fonts = listOf("等宽 Monospace", "无衬线 Sans Serif", "衬线 Serif", "Arial", "Helvetica", "Times", "Courier", "Georgia", "Verdana")
    // Each value sits at the same position as its label in fonts, for example "serif" at index 2
    // beside its Serif label.
    val fontValues = listOf("monospace", "sans-serif", "serif", "Arial", "Helvetica", "Times", "Courier", "Georgia", "Verdana")
    SignChoice("字体", fonts, fontValues, draftState.value.font) {
        draftState.value = draftState.value.copy(font = it)
    }
    SignToggle("粗体", draftState.value.bold) {
        draftState.value = draftState.value.copy(bold = it)
    }
    // The note appears only for the named fonts, not for the three generic families.
    if (draftState.value.font !in listOf("monospace", "sans-serif", "serif")) {
        Text("Android 使用系统同类字体显示，具体字形可能与苹果设备不同。", fontSize = 12.sp)
    }
}
