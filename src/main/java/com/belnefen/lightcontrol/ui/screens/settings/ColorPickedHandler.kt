/*
 * Acts as a colour-picked callback that writes each chosen colour into two caller-owned Compose
 * states, packed ARGB and hex text, so both stay in step.
 */
package com.belnefen.lightcontrol.ui.screens.settings

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

internal class ColorPickedHandler(
    private val colorArgb: MutableIntState,
    private val hex: MutableState<String>,
) : (Color) -> Unit {
    override fun invoke(color: Color) {
        // For example, ARGB 0x80FF0000 is stored as that int, while the hex text becomes #FF0000.
        colorArgb.intValue = color.toArgb()
        // Hex text drops the alpha channel
        hex.value = String.format("#%06X", 0xFFFFFF and color.toArgb())
    }
}
