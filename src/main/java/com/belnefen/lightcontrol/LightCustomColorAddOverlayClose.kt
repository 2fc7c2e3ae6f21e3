/*
 * Hides the soft keyboard, if there is one, and then runs the dismiss callback.
 */
package com.belnefen.lightcontrol

import androidx.compose.ui.platform.SoftwareKeyboardController

internal fun lightCustomColorAddOverlayClose(
    keyboard: SoftwareKeyboardController?,
    onDismiss: () -> Unit,
) {
    keyboard?.hide()
    onDismiss()
}
