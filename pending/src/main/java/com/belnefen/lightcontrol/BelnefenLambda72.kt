/*
 * Binds two state holders and passes both, in constructor order, to lambda72 whenever called.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

class BelnefenLambda72(
    private val state0: MutableState<Any?>,
    private val state1: MutableState<Any?>,
) : () -> Any? {
    override fun invoke(): Any? = BelnefenAppLambdas.lambda72(state0, state1)
}
