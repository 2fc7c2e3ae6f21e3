package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

/**
 * Passes the isAdmin holder to belnefenAppLambda56. Its value can be true, false or null.
 */
class MainActivityBelnefenAppLambda56(
    val `$isAdmin`: MutableState<Boolean?>,
) : Function0<Unit> {
    override fun invoke() {
        belnefenAppLambda56(`$isAdmin`)
    }

    companion object {
        @JvmStatic
        fun create(`$isAdmin`: MutableState<Boolean?>): MainActivityBelnefenAppLambda56 =
            MainActivityBelnefenAppLambda56(`$isAdmin`)
    }
}
