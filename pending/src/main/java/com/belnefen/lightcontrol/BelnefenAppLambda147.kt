package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

/**
 * Forwards dialogOpen and then pickerOpen to lambda147. BelnefenAppLambda157 takes them in reverse
 * order.
 */
class BelnefenAppLambda147(
    val `$dialogOpen`: MutableState<Boolean>,
    val `$pickerOpen`: MutableState<Boolean>
) : () -> Any? {
    override fun invoke(): Any? = lambda147(`$dialogOpen`, `$pickerOpen`)

    companion object {
        @JvmStatic
        fun create(`$dialogOpen`: MutableState<Boolean>, `$pickerOpen`: MutableState<Boolean>): BelnefenAppLambda147 =
            BelnefenAppLambda147(`$dialogOpen`, `$pickerOpen`)
    }
}
