/*
 * Ends lifecycle observation when a disposable effect leaves composition or restarts, by removing
 * the given observer from the given lifecycle.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class LightHomeLifecycleDisposable(
    private val rhythmLifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {

    override fun dispose() {
        rhythmLifecycle.removeObserver(observer)
    }

}
