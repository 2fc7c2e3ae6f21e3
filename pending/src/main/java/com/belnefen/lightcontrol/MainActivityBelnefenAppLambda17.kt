/*
 * Captures another no-argument function together with three state holders and exposes them as a
 * single no-argument function that calls lambda17.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

class MainActivityBelnefenAppLambda17(
    val function: () -> Any?,
    val state: MutableState<*>,
    val state1: MutableState<*>,
    val state2: MutableState<*>
) : () -> Any? {
    /**
     * The captured function is handed over without being invoked; whether and when it runs is
     * decided inside lambda17.
     */
    override fun invoke(): Any? {
        return lambda17(function,state,state1,state2,)
    }

    companion object {
        @JvmStatic
        fun create(
            `function`: () -> Any?,
            state: MutableState<*>,
            state1: MutableState<*>,
            state2: MutableState<*>
        ): MainActivityBelnefenAppLambda17 {
            return MainActivityBelnefenAppLambda17(`function`,state,state1,state2,)
        }
    }
}
