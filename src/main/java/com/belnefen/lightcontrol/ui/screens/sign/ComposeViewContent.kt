package com.belnefen.lightcontrol.ui.screens.sign

import android.view.Window
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** Content of the fullscreen window's ComposeView; always renders the latest content lambda. */
internal fun composeViewContent(
    window: Window,
    currentContent: State<@Composable (Window) -> Unit>,
): @Composable () -> Unit = {
    currentContent.value(window)
}
