/*
 * Wraps a nullable string state, a SharedPreferences instance and a Context as a String callback
 * that calls saveStringPreference with them and the received string.
 */
package com.belnefen.lightcontrol

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

class BelnefenAppLambda144(
    val state0: MutableState<String?>,
    val preferences: SharedPreferences,
    val context: Context,
) : Function1<String, Unit> {
    /**
     * Nothing is written here; any change to preferences or state happens inside
     * saveStringPreference.
     */
    override fun invoke(p0: String) = saveStringPreference(state0,preferences,context,p0)

    companion object {
        fun create(
            state0: MutableState<String?>,
            preferences: SharedPreferences,
            context: Context,
        ): BelnefenAppLambda144 = BelnefenAppLambda144(state0,preferences, context)
    }
}
