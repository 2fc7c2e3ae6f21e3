/*
 * Wraps a Context, a tab index state and four other Compose state holders as a no-argument
 * function that forwards them to lambda156 and returns its result. The companion create builds the
 * same object with the same parameter order.
 */
package com.belnefen.lightcontrol

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * $tabIndex sits between $phoneState and $codeState here, unlike its position after $successState
 * in BelnefenAppLambda155.
 */
class BelnefenAppLambda156(
    val `$context`: Context,
    val `$phoneState`: MutableState<String>,
    val `$tabIndex`: MutableIntState,
    val `$codeState`: MutableState<String>,
    val `$sendingState`: MutableState<Boolean>,
    val `$errorState`: MutableState<String?>
) : () -> Any? {
    override fun invoke(): Any? = lambda156(`$context`, `$phoneState`, `$tabIndex`, `$codeState`, `$sendingState`, `$errorState`)

    companion object {
        @JvmStatic
        fun create(
            `$context`: Context,
            `$phoneState`: MutableState<String>,
            `$tabIndex`: MutableIntState,
            `$codeState`: MutableState<String>,
            `$sendingState`: MutableState<Boolean>,
            `$errorState`: MutableState<String?>
        ): BelnefenAppLambda156 = BelnefenAppLambda156(`$context`, `$phoneState`, `$tabIndex`, `$codeState`, `$sendingState`, `$errorState`)
    }
}
