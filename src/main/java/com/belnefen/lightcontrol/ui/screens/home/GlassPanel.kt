package com.belnefen.lightcontrol.ui.screens.home

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.belnefen.lightcontrol.GlassCard

/** The home screens' name for the app's GlassCard. */
@Composable
internal fun GlassPanel(content: @Composable ColumnScope.() -> Unit) = GlassCard(content = content)

/** Hint text under a panel title. */
internal val mutedText: Color
    @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant
