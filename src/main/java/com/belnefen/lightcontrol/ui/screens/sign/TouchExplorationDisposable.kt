/*
 * Keeps the registered listener instance so it can be removed later.
 */
package com.belnefen.lightcontrol.ui.screens.sign

import android.view.accessibility.AccessibilityManager
import androidx.compose.runtime.DisposableEffectResult

/** Unregisters the touch-exploration listener when the effect leaves the composition. */
class TouchExplorationDisposable(
    private val accessibility: AccessibilityManager,
    private val listener: AccessibilityManager.TouchExplorationStateChangeListener,
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        accessibility.removeTouchExplorationStateChangeListener(listener)
    }
}
