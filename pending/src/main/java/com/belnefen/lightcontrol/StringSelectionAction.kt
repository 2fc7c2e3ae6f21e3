/*
 * Binds a fixed text and four MutableState values into a no-argument function object, and invoke
 * sends them to BelnefenAppContent.onStringSelected and returns whatever that call returns.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

class StringSelectionAction(
    @JvmField val text: String,
    @JvmField val state1: MutableState<*>,
    @JvmField val state2: MutableState<*>,
    @JvmField val state3: MutableState<*>,
    @JvmField val state4: MutableState<*>,
) : () -> Any? {

    override fun invoke(): Any? {
        // The states go on in constructor order, so swapping two of them at a create call changes
        // which state the handler receives.
        return BelnefenAppContent.onStringSelected(text, state1, state2, state3, state4)
    }

    companion object {
        @JvmStatic
        fun create(
            text: String,
            state1: MutableState<*>,
            state2: MutableState<*>,
            state3: MutableState<*>,
            state4: MutableState<*>,
        ): StringSelectionAction {
            return StringSelectionAction(text, state1, state2, state3, state4)
        }
    }
}
