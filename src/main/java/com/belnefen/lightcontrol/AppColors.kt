package com.belnefen.lightcontrol

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Text on cards and sheets: follows the theme, so it stays readable in light and dark. */
val ink: Color
    @Composable get() = MaterialTheme.colorScheme.onSurface

/** Secondary text beside ink. */
val muted: Color
    @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant

/** Back arrows, chevrons and bar titles, which sit on the page background rather than a card. */
val navigationInk: Color
    @Composable get() = MaterialTheme.colorScheme.onBackground

/** The app's accent as the theme sets it. */
val yaoPurple: Color
    @Composable get() = MaterialTheme.colorScheme.primary

/** Fixed brand colours for the screens that do not follow the theme. */
val Ink = Color(0xFF2E214B)
val Muted = Color(0xFF817699)
val YaoPurple = Color(0xFF8B5CF6)
val YaoPink = Color(0xFFFF5FA2)
