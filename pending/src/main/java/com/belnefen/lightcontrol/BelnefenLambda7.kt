/*
 * Wraps one captured state holder as a no-argument function forwarding to lambda7.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

class BelnefenLambda7(
    private val state0: MutableState<Any?>,
) : () -> Any? {
    override fun invoke(): Any? = BelnefenAppLambdas.lambda7(state0)
}
