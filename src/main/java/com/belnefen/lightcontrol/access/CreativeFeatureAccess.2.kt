package com.belnefen.lightcontrol.access

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

private const val CREATIVE_FEATURE_REFRESH_MILLIS = 1_000L

@Composable
fun CreativeFeatureLifecycle(
    access: CreativeFeatureAccess
) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Runs after every successful recomposition, so the session is re-synchronized each time this
    // recomposes.
    SideEffect { access.synchronizeSession() }
    DisposableEffect(lifecycle, access) {
        // Seed the foreground flag from the current state, because the observer below only reacts
        // to start and stop events.
        access.foreground(
            lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        )
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) access.foreground(true)
            if (event == Lifecycle.Event.ON_STOP) access.foreground(false)
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            // With the observer removed, no ON_STOP will arrive, so mark background here or a
            // disposed composition would stay foreground.
            access.foreground(false)
        }
    }
    LaunchedEffect(access) {
        // Poll once per interval; refresh failures are ignored and retried on a later tick.
        while (isActive) {
            // Refresh runs in a child coroutine so a slow request does not hold up the next tick.
            if (access.tick()) launch {
                try { access.refresh() } catch (_: Exception) {}
            }
            delay(CREATIVE_FEATURE_REFRESH_MILLIS)
        }
    }
}
