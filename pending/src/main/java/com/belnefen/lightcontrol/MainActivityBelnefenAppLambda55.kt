package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

/**
 * Forwards currentScreen, then isAdmin, to belnefenAppLambda55. isAdmin is nullable, so the callee
 * can see true, false or null.
 */
class MainActivityBelnefenAppLambda55(
    val `$currentScreen`: MutableState<String>,
    val `$isAdmin`: MutableState<Boolean?>,
) : Function0<Unit> {
    override fun invoke() {
        belnefenAppLambda55(`$currentScreen`, `$isAdmin`)
    }

    companion object {
        @JvmStatic
        fun create(
            `$currentScreen`: MutableState<String>,
            `$isAdmin`: MutableState<Boolean?>
        ): MainActivityBelnefenAppLambda55 = MainActivityBelnefenAppLambda55(
            `$currentScreen`,
            `$isAdmin`
        )
    }
}
