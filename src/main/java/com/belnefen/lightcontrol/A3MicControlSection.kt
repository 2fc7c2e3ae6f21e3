/*
 * Edits a microphone settings draft held in mic. It first shows the microphone read status and can
 * copy the device's reported settings into the draft. It then adjusts display style, auto rotation
 * and mode. Each control replaces mic.value with a modified copy.
 */
package com.belnefen.lightcontrol

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.belnefen.lightcontrol.protocol.A3Microphone
import com.belnefen.lightcontrol.protocol.A3Query

@Composable
internal fun ColumnScope.A3MicControlSection(
    control: A3UiControl,
    mic: MutableState<A3Microphone>
) {
    A3Help("使用棒子上的麦克风。参数调整后，点击下方按钮应用。")
    A3ReadStatus(control, listOf(A3Query.MICROPHONE))
    // The load button appears only once details.microphone is non-null. Tapping it replaces the
    // whole draft, including colours, sensitivity and brightness.
    control.details.microphone?.let {
        TextButton(
            onClick = {
                mic.value = it
            }
        ) { Text("加载当前参数") }
    }
    val strip = mic.value.strip
    A3Choice("显示方式", if (strip) 1 else 0, mapOf(0 to "音柱", 1 to "灯带")) {
        // Switching the display style restarts from mode 1
        mic.value = mic.value.copy(strip = it == 1, mode = 1)
    }
    // Mode 255 stands for auto rotation, and turning it off falls back to mode 1.
    val auto = mic.value.mode == 255
    A3Toggle("自动轮播", auto) {
        mic.value = mic.value.copy(
            mode = if (it) 255 else 1
        )
    }
    if (mic.value.mode != 255) {
        // The strip style offers modes 1 to 16 and the column style offers 1 to 30. Mode 20, for
        // example, has no strip entry.
        val modes = (1..(if (mic.value.strip) 16 else 30)).associateWith { "模式 $it" }
        A3Choice("模式", mic.value.mode, modes) {
            mic.value = mic.value.copy(mode = it)
        }
    }
}
