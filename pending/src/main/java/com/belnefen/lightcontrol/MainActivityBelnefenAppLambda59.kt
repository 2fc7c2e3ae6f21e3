package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

/**
 * Each invoke passes the same currentScreen state object to belnefenAppLambda59. No other data is
 * held.
 */
class MainActivityBelnefenAppLambda59(
    val `$currentScreen`: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        belnefenAppLambda59(`$currentScreen`)
    }

    companion object {
        @JvmStatic
        fun create(`$currentScreen`: MutableState<String>): MainActivityBelnefenAppLambda59 =
            MainActivityBelnefenAppLambda59(`$currentScreen`)
    }
}
