/*
 * Edits how a sign draft moves: display mode, scroll direction and speed, and blinking. Each
 * control replaces the shared draft with a copy that changes one field. Follow-up controls appear
 * only when their parent setting is on.
 */
package com.belnefen.lightcontrol.ui.screens.sign

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ColumnScope.SignSectionScroll(
    draft: MutableState<SignDraft>,
    reducedMotion: Boolean,
) {
    SignChoice("显示方式", listOf("循环滚动", "静态大字"), listOf("scroll", "still"), if (draft.value.scrolling) "scroll" else "still", { value ->
        draft.value = draft.value.copy(scrolling = value == "scroll")
    })
    // With the 1..100 slider range, the stored speed spans 0.02 to 2, so a speed of 0.5 shows as
    // 25.
    if (draft.value.scrolling) {
        SignChoice("滚动方向", listOf("向左", "向右", "向上", "向下"), listOf("left", "right", "up", "down"), draft.value.direction, { value ->
            draft.value = draft.value.copy(direction = value)
        })
        // The slider shows the speed scaled by 50.
        SignSlider("滚动速度", draft.value.speed * 50f, 1f..100f, onValueChange = { value ->
            draft.value = draft.value.copy(speed = value / 50f)
        })
    }
    // Reduced motion only disables the switch, so a blinking value that is already true stays
    // true.
    SignToggle("闪烁", draft.value.blinking, enabled = !reducedMotion, onCheckedChange = { value ->
        draft.value = draft.value.copy(blinking = value)
    })
    if (draft.value.blinking) {
        SignToggle("明灭闪烁", draft.value.hardBlink, onCheckedChange = { value ->
            draft.value = draft.value.copy(hardBlink = value)
        })
    }
}
