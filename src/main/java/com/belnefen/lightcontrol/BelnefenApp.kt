package com.belnefen.lightcontrol

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import com.belnefen.lightcontrol.ui.screens.sign.LightSignScreen

/**
 * Root composable of the app, called by MainActivity. It holds the app's state, theme and
 * repositories and shows one AppScreen at a time. A screen whose files are not built yet is a
 * plain gap in the switch below.
 */
@Composable
internal fun BelnefenApp(
    reviewScreen: String,
    incomingProgram: String?,
    onIncomingProgramConsumed: () -> Unit,
) {
    val currentScreenDelegate = rememberSaveable { mutableStateOf(AppScreen.Main) }
    // A review start (debuggable builds only, see MainActivity) opens the named screen.
    LaunchedEffect(reviewScreen) {
        AppScreen.entries.firstOrNull { it.name == reviewScreen }?.let { currentScreenDelegate.value = it }
    }
    val runtimeTheme = BelnefenRuntimeTheme(
        appearanceIndex = 0,
        dark = false,
        surface = Color.White,
        backgroundGradient = listOf(Color(0xFFF7F2FF), Color(0xFFEDE6FA)),
    )
    MaterialTheme {
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(runtimeTheme.backgroundGradient))) {
            when (currentScreenDelegate.value) {
                AppScreen.LightSign -> LightSignScreen(onBack = { currentScreenDelegate.value = AppScreen.Main })
                else -> Unit
            }
        }
    }
}
