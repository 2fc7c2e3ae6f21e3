/*
 * Holds a Context, an activity-result launcher and one state so that invoke can pass all three to
 * BelnefenAppContent.onLauncherAction and return its result.
 */
package com.belnefen.lightcontrol

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

class LauncherAction(
    @JvmField val context: Context,
    @JvmField val launcher: ManagedActivityResultLauncher<*, *>,
    @JvmField val state: MutableState<*>,
) : () -> Any? {

    override fun invoke(): Any? {
        // The launcher is star-projected, so any launcher can be stored, and this class never
        // launches it itself but only hands it on.
        return BelnefenAppContent.onLauncherAction(context, launcher, state)
    }

    companion object {
        @JvmStatic
        fun create(
            context: Context,
            launcher: ManagedActivityResultLauncher<*, *>,
            state: MutableState<*>,
        ): LauncherAction {
            return LauncherAction(context, launcher, state)
        }
    }
}
