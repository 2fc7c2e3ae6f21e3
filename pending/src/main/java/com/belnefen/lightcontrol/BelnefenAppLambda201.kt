/*
 * Adapts a nullable-String callback: each invoke(p1) forwards p1, which may be null, together with
 * three captured states to BelnefenAppLambdaHost.lambda201.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

class BelnefenAppLambda201(
    private val state: MutableState<String?>,
    private val state2: MutableState<Boolean?>,
    private val state3: MutableState<String?>,
) : (String?) -> Unit {
    override fun invoke(p1: String?) {
        // state and state3 are both MutableState<String?>, so their names alone keep them from
        // being swapped.
        BelnefenAppLambdaHost.lambda201(
            state = state,
            state2 = state2,
            state3 = state3,
            p1 = p1,
        )
    }

    companion object {
        fun create(
            state: MutableState<String?>,
            state2: MutableState<Boolean?>,
            state3: MutableState<String?>,
        ): BelnefenAppLambda201 {
            return BelnefenAppLambda201(state = state, state2 = state2, state3 = state3)
        }
    }
}
