/*
 * Wraps one captured state holder as a no-argument function that forwards to lambda67.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

class BelnefenLambda67(
    private val state0: MutableState<Any?>,
) : () -> Any? {
    override fun invoke(): Any? = BelnefenAppLambdas.lambda67(state0)
}
