/*
 * Ends a DisposableEffect by unregistering the given SharedPreferences change listener, so later
 * preference edits stop reaching it.
 */
package com.belnefen.lightcontrol.studio

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

private class StudioColorCardsOnDispose(
    private val prefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener
) : DisposableEffectResult {
    override fun dispose() {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
