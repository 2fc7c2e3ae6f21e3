package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

/**
 * Takes pickerOpen first, the reverse of BelnefenAppLambda147. Both are MutableState<Boolean>, so
 * a swap compiles.
 */
class BelnefenAppLambda157(
    val `$pickerOpen`: MutableState<Boolean>,
    val `$dialogOpen`: MutableState<Boolean>
) : () -> Any? {
    override fun invoke(): Any? = lambda157(`$pickerOpen`, `$dialogOpen`)

    companion object {
        @JvmStatic
        fun create(`$pickerOpen`: MutableState<Boolean>, `$dialogOpen`: MutableState<Boolean>): BelnefenAppLambda157 =
            BelnefenAppLambda157(`$pickerOpen`, `$dialogOpen`)
    }
}
