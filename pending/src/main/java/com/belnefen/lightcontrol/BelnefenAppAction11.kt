/*
 * Bundles two Compose state holders into a no-argument function that, when called, hands both to
 * MainActivityBelnefenAppDispatch.action11 and returns its result.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

class BelnefenAppAction11(
    val stateA: MutableState<*>,
    val stateB: MutableState<*>,
) : () -> Any? {
    override fun invoke(): Any? = MainActivityBelnefenAppDispatch.action11(stateA, stateB)

    companion object {
        @JvmStatic
        fun create(stateA: MutableState<*>, stateB: MutableState<*>): BelnefenAppAction11 = BelnefenAppAction11(stateA, stateB)
    }
}
