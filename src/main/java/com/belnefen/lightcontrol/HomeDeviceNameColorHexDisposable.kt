/*
 * Unregisters a SharedPreferences change listener when the owning Compose effect is disposed, so
 * it stops receiving preference updates after leaving composition.
 */
package com.belnefen.lightcontrol

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

internal class HomeDeviceNameColorHexDisposable(
    private val prefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
