/*
 * Wraps one nullable CustomColor state in a no-argument function object; each call returns the
 * CustomColor that BelnefenAppLambdaHost.lambda196 produces from that state.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

class BelnefenAppLambda196(
    private val state: MutableState<CustomColor?>,
) : () -> CustomColor {
    override fun invoke(): CustomColor {
        return BelnefenAppLambdaHost.lambda196(state)
    }

    companion object {
        fun create(state: MutableState<CustomColor?>): BelnefenAppLambda196 {
            return BelnefenAppLambda196(state)
        }
    }
}
