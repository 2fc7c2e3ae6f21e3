/*
 * Edits a sign draft's LED overlay fields; every control writes back a copy of the draft with one
 * field changed, which recomposes the section.
 */
package com.belnefen.lightcontrol.ui.screens.sign

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ColumnScope.SignSectionLed(draft: MutableState<SignDraft>) {
    SignToggle("LED 覆盖层", draft.value.dots, onCheckedChange = { value ->
        draft.value = draft.value.copy(dots = value)
    })
    // Inversion, size and opacity appear only while the overlay is on, and turning it off keeps
    // their values in the draft.
    if (draft.value.dots) {
        SignToggle("反相", draft.value.ledInverted, onCheckedChange = { value ->
            draft.value = draft.value.copy(ledInverted = value)
        })
        SignSlider("LED 尺寸", draft.value.ledScale, 25f..250f, onValueChange = { value ->
            draft.value = draft.value.copy(ledScale = value)
        })
        SignSlider("LED 不透明度", draft.value.ledOpacity, 10f..100f, onValueChange = { value ->
            draft.value = draft.value.copy(ledOpacity = value)
        })
    }
}
