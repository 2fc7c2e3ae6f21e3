package com.belnefen.lightcontrol.ui.screens.mine

import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.TextStyle

/** Accent-coloured text with a soft glow of the same colour. */
@Composable
fun NeonText(text: String, style: TextStyle = LocalTextStyle.current) {
    val accent = MaterialTheme.colorScheme.primary
    Text(text, color = accent, style = style.copy(shadow = Shadow(accent.copy(alpha = 0.55f), blurRadius = 12f)))
}
