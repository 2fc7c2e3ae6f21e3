/*
 * Captures one Compose state holder in a no-argument function object; each invoke passes that same
 * holder to lambda16 and hands back whatever it returns.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

class MainActivityBelnefenAppLambda16(
    val state: MutableState<*>
) : () -> Any? {
    override fun invoke(): Any? {
        return com.belnefen.lightcontrol.lambda16(state,)
    }

    companion object {
        @JvmStatic
        fun create(state: MutableState<*>): MainActivityBelnefenAppLambda16 {
            return MainActivityBelnefenAppLambda16(state,)
        }
    }
}
