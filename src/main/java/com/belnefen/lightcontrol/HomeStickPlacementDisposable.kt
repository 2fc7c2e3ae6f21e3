/*
 * Detaches the given change listener from these SharedPreferences on Compose disposal, so
 * preference edits no longer reach it afterwards.
 */
package com.belnefen.lightcontrol

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

internal class HomeStickPlacementDisposable(
    private val prefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
