/*
 * Packages a flag, one integer state holder and five MutableState holders as a no-argument
 * function whose invoke forwards them to lambda166 and returns its result.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class MainActivityBelnefenAppLambda166(
    val z: Boolean,
    val state: MutableState<*>,
    val state1: MutableIntState,
    val state2: MutableState<*>,
    val state3: MutableState<*>,
    val state4: MutableState<*>,
    val state5: MutableState<*>
) : () -> Any? {
    /**
     * The MutableIntState sits second, between state and state2; lambda166 receives the values in
     * exactly this order, so reordering the constructor parameters changes what it sees.
     */
    override fun invoke(): Any? {
        return com.belnefen.lightcontrol.lambda166(z,state,state1,state2,state3,state4,state5,)
    }

    companion object {
        @JvmStatic
        fun create(
            z: Boolean,
            state: MutableState<*>,
            state1: MutableIntState,
            state2: MutableState<*>,
            state3: MutableState<*>,
            state4: MutableState<*>,
            state5: MutableState<*>
        ): MainActivityBelnefenAppLambda166 {
            return MainActivityBelnefenAppLambda166(z,state,state1,state2,state3,state4,state5,)
        }
    }
}
