package com.belnefen.lightcontrol.ui.screens.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

/** Text styles of the shared colour picker sheet: its title, body text and the small error line. */
internal val CardTitle = TextStyle(fontSize = 18.sp, lineHeight = 24.sp)
internal val BodyNormal = TextStyle(fontSize = 15.sp, lineHeight = 20.sp)
internal val TagTiny = TextStyle(fontSize = 11.sp, lineHeight = 14.sp)

/** The sheet's picker: the app's precision picker (hue, saturation and value, RGB channels) in the given bounds. */
@Composable
internal fun SystemColorPicker(selectedColor: Color, onColorChange: (Color) -> Unit, modifier: Modifier = Modifier) {
    Box(modifier) { PrecisionThemePicker(selectedColor, onColorChange) }
}
