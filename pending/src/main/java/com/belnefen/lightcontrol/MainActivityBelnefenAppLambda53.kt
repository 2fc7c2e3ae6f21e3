package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

/**
 * Each invoke passes the same currentScreen state object to belnefenAppLambda53. No other data is
 * held.
 */
class MainActivityBelnefenAppLambda53(
    val `$currentScreen`: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        belnefenAppLambda53(`$currentScreen`)
    }

    companion object {
        @JvmStatic
        fun create(`$currentScreen`: MutableState<String>): MainActivityBelnefenAppLambda53 =
            MainActivityBelnefenAppLambda53(`$currentScreen`)
    }
}
