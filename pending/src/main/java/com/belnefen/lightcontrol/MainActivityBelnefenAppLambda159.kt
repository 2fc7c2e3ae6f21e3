/*
 * Wraps a Boolean flag and a Compose state holder as a no-argument function object, so each call
 * forwards both to lambda163's neighbour lambda159 and returns its result.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

class MainActivityBelnefenAppLambda159(
    val z: Boolean,
    val state: MutableState<*>
) : () -> Any? {
    override fun invoke(): Any? {
        return com.belnefen.lightcontrol.lambda159(z,state,)
    }

    companion object {
        @JvmStatic
        fun create(z: Boolean, state: MutableState<*>): MainActivityBelnefenAppLambda159 {
            return MainActivityBelnefenAppLambda159(z,state,)
        }
    }
}
