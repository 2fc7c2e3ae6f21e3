package com.belnefen.lightcontrol

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The head of the add-colour sheet, in its centred flow row: the sheet's title and the theme's
 * three tones (the ones its save button shows) as small swatches.
 */
@OptIn(ExperimentalLayoutApi::class)
internal fun LightCustomColorPresets(scheme: ColorScheme): @Composable FlowRowScope.() -> Unit = {
    Text("添加颜色", Modifier.align(Alignment.CenterVertically), color = scheme.onSurface, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    listOf(scheme.primary, scheme.secondary, scheme.tertiary).forEach { tone ->
        Box(Modifier.align(Alignment.CenterVertically).size(12.dp).background(tone, CircleShape))
    }
}
