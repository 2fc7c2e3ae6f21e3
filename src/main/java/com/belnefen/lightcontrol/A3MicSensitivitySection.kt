/*
 * Edits the microphone draft's sensitivity and brightness through two number fields. Each field
 * copies its new value into mic.value.
 */
package com.belnefen.lightcontrol

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.belnefen.lightcontrol.protocol.A3Microphone

@Composable
internal fun ColumnScope.A3MicSensitivitySection(
    mic: MutableState<A3Microphone>
) {
    // Both fields pass the range 0 to 100 to A3Number.
    A3Number(
        "灵敏度",
        mic.value.sensitivity,
        0..100
    ) {
        mic.value = mic.value.copy(sensitivity = it)
    }
    // Brightness is a percentage, so 100 is the upper end of its range.
    A3Number(
        "亮度（%）",
        mic.value.brightness,
        0..100
    ) {
        mic.value = mic.value.copy(brightness = it)
    }
    A3Help("初始亮度继承灯控页；使用回读参数会载入设备保存的亮度。")
}
