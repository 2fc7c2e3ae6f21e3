/*
 * Captures two MutableState values in a no-argument function object whose invoke passes both, in
 * constructor order, to BelnefenAppContent.onStatePairAction and returns its result.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

class StatePairAction(
    @JvmField val state1: MutableState<*>,
    @JvmField val state2: MutableState<*>,
) : () -> Any? {

    override fun invoke(): Any? {
        return BelnefenAppContent.onStatePairAction(state1, state2)
    }

    companion object {
        @JvmStatic
        fun create(state1: MutableState<*>, state2: MutableState<*>): StatePairAction {
            return StatePairAction(state1, state2)
        }
    }
}
