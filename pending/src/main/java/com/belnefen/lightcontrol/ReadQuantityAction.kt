/*
 * Packages a readQuantity call as a no-argument function object, so it can be handed anywhere a ()
 * -> Unit callback is expected.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

import com.belnefen.lightcontrol.protocol.A3Layout

// Bound reference to readQuantity with the sheet's current state.
private class ReadQuantityAction(
    private val sameSession: Boolean,
    private val a3Control: A3UiControl,
    private val feedback: MutableState<String>,
    private val deviceBase: MutableState<A3Layout>,
    private val readStarted: MutableState<Long>,
) : () -> Unit {
    override fun invoke() {
        // The MutableState holders themselves are passed, not their current values, while
        // sameSession stays fixed at construction.
        readQuantity(sameSession, a3Control, feedback, deviceBase, readStarted)
    }
}
