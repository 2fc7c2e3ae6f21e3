/*
 * Wraps one MutableState<String> as a String callback that passes the holder and each received
 * string to updateTextInput.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

class BelnefenAppLambda136(
    val state0: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(p0: String) = updateTextInput(state0,p0)

    companion object {
        fun create(state0: MutableState<String>): BelnefenAppLambda136 = BelnefenAppLambda136(state0)
    }
}
