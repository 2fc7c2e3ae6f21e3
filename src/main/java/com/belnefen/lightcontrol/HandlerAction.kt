/*
 * Captures a Handler, a Context, an int state and four other Compose states in a no-argument
 * function object, and each invoke passes them to BelnefenAppContent.onHandlerAction and returns
 * its result.
 */
package com.belnefen.lightcontrol

import android.content.Context
import android.os.Handler

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class HandlerAction(
    @JvmField val state1: MutableState<*>,
    @JvmField val handler: Handler,
    @JvmField val context: Context,
    @JvmField val state2: MutableState<*>,
    @JvmField val state3: MutableState<*>,
    @JvmField val intState: MutableIntState,
    @JvmField val state4: MutableState<*>,
) : () -> Any? {

    override fun invoke(): Any? {
        // The order does not follow the names: state1 comes before handler and context, and
        // intState sits between state3 and state4, exactly as in the constructor.
        return BelnefenAppContent.onHandlerAction(state1, handler, context, state2, state3, intState, state4)
    }

    companion object {
        @JvmStatic
        fun create(
            state1: MutableState<*>,
            handler: Handler,
            context: Context,
            state2: MutableState<*>,
            state3: MutableState<*>,
            intState: MutableIntState,
            state4: MutableState<*>,
        ): HandlerAction {
            return HandlerAction(state1, handler, context, state2, state3, intState, state4)
        }
    }
}
