/*
 * Tracks whether the system animator duration scale is zero, which the sign screen treats as
 * reduced motion. The composable seeds state from the setting, then keeps it current through a
 * settings content observer and a re-read on each resume, and removes both on dispose.
 */
package com.belnefen.lightcontrol.ui.screens.sign

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Only a scale of exactly 0 counts as reduced; an absent setting falls back to 1 and yields false.
 */
internal fun readLightSignReducedMotion(context: Context): Boolean =
    Settings.Global.getFloat(
        context.contentResolver,
        Settings.Global.ANIMATOR_DURATION_SCALE,
        1f,
    ) == 0f

@Composable
internal fun rememberLightSignReducedMotion(): Boolean {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on context so a new context starts from its own read, not stale state.
    var reduced by remember(context) {
        mutableStateOf(readLightSignReducedMotion(context))
    }

    DisposableEffect(context, lifecycle) {
        val resolver = context.contentResolver
        // The main-looper handler makes onChange write the Compose state on the main thread.
        val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) {
                reduced = readLightSignReducedMotion(context)
            }
        }
        resolver.registerContentObserver(
            Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE),
            false,
            observer,
        )
        // Re-reads on each resume so changes made while the screen was stopped are picked up.
        val resumeObserver = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                reduced = readLightSignReducedMotion(context)
            }
        }
        lifecycle.addObserver(resumeObserver)
        // Reads again after registering so a change made before the observers were attached is not
        // missed.
        reduced = readLightSignReducedMotion(context)
        onDispose {
            resolver.unregisterContentObserver(observer)
            lifecycle.removeObserver(resumeObserver)
        }
    }

    return reduced
}
