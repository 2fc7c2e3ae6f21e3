/*
 * Exposes lambda171 as a one-argument callback with a captured state holder, expecting a Boolean
 * on every call.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

class MainActivityBelnefenAppLambda171(
    val state: MutableState<*>
) : (Any?) -> Any? {
    /**
     * p1 as Boolean throws for null or non-Boolean input, so lambda171 always receives a real
     * Boolean.
     */
    override fun invoke(p1: Any?): Any? {
        return com.belnefen.lightcontrol.lambda171(state,p1 as Boolean,)
    }

    companion object {
        @JvmStatic
        fun create(state: MutableState<*>): MainActivityBelnefenAppLambda171 {
            return MainActivityBelnefenAppLambda171(state,)
        }
    }
}
