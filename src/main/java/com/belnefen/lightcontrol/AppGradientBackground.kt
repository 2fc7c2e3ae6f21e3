/*
 * Paints a box that fills its parent with a top-to-bottom two-colour gradient, using one pair of
 * colours when dark is true and another otherwise.
 */
package com.belnefen.lightcontrol

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** The page background behind full-screen sheets and dialogs: it fills its parent. */
@Composable
fun AppGradientBackground(dark: Boolean) {
    // The first colour sits at the top and the second at the bottom.
    val colors = if (dark) listOf(Color(0xFF171221), Color(0xFF0E0A16)) else listOf(Color(0xFFF7F2FF), Color(0xFFEDE6FA))
    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(colors)))
}
