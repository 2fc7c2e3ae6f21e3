/*
 * Holds one state holder and, on each invoke, forwards it to lambda170 and returns that result;
 * construction and create do nothing beyond storing the reference.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

class MainActivityBelnefenAppLambda170(
    val state: MutableState<*>
) : () -> Any? {
    override fun invoke(): Any? {
        return com.belnefen.lightcontrol.lambda170(state,)
    }

    companion object {
        @JvmStatic
        fun create(state: MutableState<*>): MainActivityBelnefenAppLambda170 {
            return MainActivityBelnefenAppLambda170(state,)
        }
    }
}
