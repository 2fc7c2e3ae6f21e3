/*
 * Adapts an Int callback: each invoke(p1) passes the captured int state, the nullable String state
 * and p1 to BelnefenAppLambdaHost.lambda20, so invoke(3) becomes lambda20(intState, state, 3).
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class BelnefenAppLambda20(
    private val intState: MutableIntState,
    private val state: MutableState<String?>,
) : (Int) -> Unit {
    override fun invoke(p1: Int) {
        BelnefenAppLambdaHost.lambda20(
            intState = intState,
            state = state,
            p1 = p1,
        )
    }

    companion object {
        fun create(intState: MutableIntState, state: MutableState<String?>): BelnefenAppLambda20 {
            return BelnefenAppLambda20(intState = intState, state = state)
        }
    }
}
