/*
 * Holds two state holders and, on every call, forwards them in declared order to lambda73.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

class BelnefenLambda73(
    private val state0: MutableState<Any?>,
    private val state1: MutableState<Any?>,
) : () -> Any? {
    override fun invoke(): Any? = BelnefenAppLambdas.lambda73(state0, state1)
}
