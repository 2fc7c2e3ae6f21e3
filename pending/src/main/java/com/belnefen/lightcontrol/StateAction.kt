/*
 * Holds one MutableState as a no-argument function object, and each invoke hands that same state
 * to BelnefenAppContent.onStateAction and returns its result.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

class StateAction(
    @JvmField val state: MutableState<*>,
) : () -> Any? {

    override fun invoke(): Any? {
        return BelnefenAppContent.onStateAction(state)
    }

    companion object {
        @JvmStatic
        fun create(state: MutableState<*>): StateAction {
            return StateAction(state)
        }
    }
}
