/*
 * Wraps one state holder as a no-argument function that forwards it to
 * MainActivityBelnefenAppDispatch.action113 and returns that call's result.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

class BelnefenAppAction113(
    val state: MutableState<*>,
) : () -> Any? {
    override fun invoke(): Any? = MainActivityBelnefenAppDispatch.action113(state)

    companion object {
        @JvmStatic
        fun create(state: MutableState<*>): BelnefenAppAction113 = BelnefenAppAction113(state)
    }
}
