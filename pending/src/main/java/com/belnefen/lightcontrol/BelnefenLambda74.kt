/*
 * Wraps one captured state holder as a no-argument function forwarding to lambda74.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

class BelnefenLambda74(
    private val state0: MutableState<Any?>,
) : () -> Any? {
    override fun invoke(): Any? = BelnefenAppLambdas.lambda74(state0)
}
