/*
 * Runs the suspend function currently held in the given Compose state.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.State

private /* synthetic */ suspend fun startTransport(start: State<suspend () -> Unit>) {
    start.value.invoke()
}
