/*
 * Wraps a call to belnefenAppLambda60 in a no-argument function object, built by create and run by
 * invoke.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

/**
 * localizedMessageKey is a plain String, so its value is fixed at construction. If the caller
 * later works out a different key, this instance keeps passing the old one. The three MutableState
 * fields, by contrast, let the callee see their current contents.
 */
class MainActivityBelnefenAppLambda60(
    val `$localizedMessageKey`: String,
    val `$currentScreen`: MutableState<String>,
    val `$loginCardVisible`: MutableState<Boolean>,
    val `$autoLoginInProgress`: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        belnefenAppLambda60(
            `$localizedMessageKey`,
            `$currentScreen`,
            `$loginCardVisible`,
            `$autoLoginInProgress`,
        )
    }

    companion object {
        @JvmStatic
        fun create(
            `$localizedMessageKey`: String,
            `$currentScreen`: MutableState<String>,
            `$loginCardVisible`: MutableState<Boolean>,
            `$autoLoginInProgress`: MutableState<Boolean>,
        ): MainActivityBelnefenAppLambda60 {
            return MainActivityBelnefenAppLambda60(
                `$localizedMessageKey`,
                `$currentScreen`,
                `$loginCardVisible`,
                `$autoLoginInProgress`,
            )
        }
    }
}
