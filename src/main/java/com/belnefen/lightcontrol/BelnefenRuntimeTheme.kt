/*
 * Holds one immutable set of theme values: appearance index, dark flag, surface and gradient
 * colors.
 */
package com.belnefen.lightcontrol

import androidx.compose.ui.graphics.Color

data class BelnefenRuntimeTheme(
    val appearanceIndex: Int,
    val dark: Boolean,
    val surface: Color,
    val backgroundGradient: List<Color>
)
