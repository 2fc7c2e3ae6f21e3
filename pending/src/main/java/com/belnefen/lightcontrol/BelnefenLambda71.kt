/*
 * Binds five state holders. On each call it passes them in constructor order to
 * BelnefenAppLambdas.lambda71 and returns that result unchanged.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

class BelnefenLambda71(
    private val state0: MutableState<Any?>,
    private val state1: MutableState<Any?>,
    private val state2: MutableState<Any?>,
    private val state3: MutableState<Any?>,
    private val state4: MutableState<Any?>,
) : () -> Any? {
    override fun invoke(): Any? = BelnefenAppLambdas.lambda71(state0, state1, state2, state3, state4)
}
