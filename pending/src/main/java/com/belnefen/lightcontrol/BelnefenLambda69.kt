/*
 * Wraps one captured state holder as a no-argument function forwarding to lambda69.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

class BelnefenLambda69(
    private val state0: MutableState<Any?>,
) : () -> Any? {
    override fun invoke(): Any? = BelnefenAppLambdas.lambda69(state0)
}
