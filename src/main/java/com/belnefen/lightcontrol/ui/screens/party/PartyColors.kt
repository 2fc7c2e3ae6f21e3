package com.belnefen.lightcontrol.ui.screens.party

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Secondary text of the party sheets, beside ink. */
internal val inkSecondary: Color
    @Composable get() = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.62f)

/** Errors and report actions. */
internal val RoseDeep = Color(0xFFD9366A)
