/*
 * Unregisters an observer from a lifecycle when a Compose effect is disposed, and does nothing
 * when the lifecycle is null.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle?,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle?.removeObserver(observer)
    }
}
