package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

/**
 * Passes the isAdmin holder to belnefenAppLambda52. Its value can be true, false or null.
 */
class MainActivityBelnefenAppLambda52(
    val `$isAdmin`: MutableState<Boolean?>,
) : Function0<Unit> {
    override fun invoke() {
        belnefenAppLambda52(`$isAdmin`)
    }

    companion object {
        @JvmStatic
        fun create(`$isAdmin`: MutableState<Boolean?>): MainActivityBelnefenAppLambda52 =
            MainActivityBelnefenAppLambda52(`$isAdmin`)
    }
}
