/*
 * Keeps what the sign screen's effect registered, so dispose can undo it; any null piece is simply
 * skipped.
 */
package com.belnefen.lightcontrol.ui.screens.sign

import android.app.Activity
import android.os.Build
import android.os.PowerManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Removes the lifecycle and thermal listeners and restores the previous screen orientation. */
class SignScreenDisposable(
    private val owner: LifecycleOwner?,
    private val observer: LifecycleEventObserver,
    private val thermalListener: PowerManager.OnThermalStatusChangedListener?,
    private val power: PowerManager,
    private val previous: Int?,
    private val activity: Activity?,
) : DisposableEffectResult {
    override fun dispose() {
        owner?.lifecycle?.removeObserver(observer)
        // Thermal status listeners exist only from API 29, so this guard keeps the call off older
        // devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) thermalListener?.let { power.removeThermalStatusListener(it) }
        // A null saved orientation leaves the current orientation unchanged.
        previous?.let { activity?.requestedOrientation = it }
    }
}
