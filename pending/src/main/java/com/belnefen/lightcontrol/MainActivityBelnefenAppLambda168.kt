/*
 * Wraps a single state holder in a no-argument function object; invoke passes it to lambda168 and
 * returns that call's result, with no other logic.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

class MainActivityBelnefenAppLambda168(
    val state: MutableState<*>
) : () -> Any? {
    override fun invoke(): Any? {
        return com.belnefen.lightcontrol.lambda168(state,)
    }

    companion object {
        @JvmStatic
        fun create(state: MutableState<*>): MainActivityBelnefenAppLambda168 {
            return MainActivityBelnefenAppLambda168(state,)
        }
    }
}
