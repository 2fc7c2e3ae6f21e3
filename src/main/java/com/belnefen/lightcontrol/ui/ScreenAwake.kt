/*
 * Keeps the host window's screen on while this composable is active and its lifecycle is at least
 * STARTED. It does this by registering a per-composition owner token with ScreenAwakeWindows. It
 * picks the enclosing dialog's window if there is one, and otherwise the activity found by
 * unwrapping the context. A lifecycle observer re-evaluates on every event. Disposal removes the
 * observer and releases the token.
 */
package com.belnefen.lightcontrol.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.Window
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
fun KeepScreenAwake(active: Boolean) {
    val view = LocalView.current
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    // A dialog window takes precedence, so content shown in a dialog flags the dialog's window
    // rather than the activity's.
    val dialogWindow = (view.parent as? DialogWindowProvider)?.window
    val window = dialogWindow ?: activity(context)?.window
    // Stable across recompositions, so repeated acquires from this composition count as a single
    // owner.
    val owner = remember { Any() }

    // A change to any key disposes the old effect first, releasing its hold, and then re-evaluates
    // with the new values.
    DisposableEffect(window, lifecycle, active) {
        val observer = LifecycleEventObserver { _, _ ->
            updateScreenAwake(window, active, lifecycle, owner)
        }
        lifecycle.addObserver(observer)
        updateScreenAwake(window, active, lifecycle, owner)

        onDispose {
            lifecycle.removeObserver(observer)
            window?.let { ScreenAwakeWindows.release(it, owner) }
        }
    }
}

private fun updateScreenAwake(
    window: Window?,
    active: Boolean,
    lifecycle: Lifecycle,
    owner: Any,
) {
    val target = window ?: return
    // For example, if active is true but the activity is stopped (CREATED), the hold is released
    // until the next start event.
    if (active && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
        ScreenAwakeWindows.acquire(target, owner)
    } else {
        ScreenAwakeWindows.release(target, owner)
    }
}

/**
 * Returns null when the wrapper chain ends without reaching an Activity.
 */
private fun activity(context: Context): Activity? {
    var current = context
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}
