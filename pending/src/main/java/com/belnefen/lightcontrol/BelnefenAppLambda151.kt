/*
 * Holds a token and four Compose state holders, and when invoked with no arguments passes them to
 * lambda151 in constructor order, returning its result.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

/**
 * $phoneState and $codeState are both MutableState<String>, so swapping them at construction
 * compiles without error.
 */
class BelnefenAppLambda151(
    val `$token`: String,
    val `$phoneState`: MutableState<String>,
    val `$codeState`: MutableState<String>,
    val `$sendingState`: MutableState<Boolean>,
    val `$errorState`: MutableState<String?>
) : () -> Any? {
    override fun invoke(): Any? = lambda151(`$token`, `$phoneState`, `$codeState`, `$sendingState`, `$errorState`)

    companion object {
        @JvmStatic
        fun create(
            `$token`: String,
            `$phoneState`: MutableState<String>,
            `$codeState`: MutableState<String>,
            `$sendingState`: MutableState<Boolean>,
            `$errorState`: MutableState<String?>
        ): BelnefenAppLambda151 = BelnefenAppLambda151(`$token`, `$phoneState`, `$codeState`, `$sendingState`, `$errorState`)
    }
}
