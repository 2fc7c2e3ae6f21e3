package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

/**
 * Each invoke passes the same currentScreen state object to belnefenAppLambda54. No other data is
 * held.
 */
class MainActivityBelnefenAppLambda54(
    val `$currentScreen`: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        belnefenAppLambda54(`$currentScreen`)
    }

    companion object {
        @JvmStatic
        fun create(`$currentScreen`: MutableState<String>): MainActivityBelnefenAppLambda54 =
            MainActivityBelnefenAppLambda54(`$currentScreen`)
    }
}
