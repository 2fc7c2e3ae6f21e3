/*
 * Defers a call to belnefenAppLambda61 with two Boolean state holders; create is the Java-static
 * factory for it.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

class MainActivityBelnefenAppLambda61(
    val `$autoLoginAttempted`: MutableState<Boolean>,
    val `$tokenValidated`: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        // autoLoginAttempted goes first and tokenValidated second. Both are MutableState<Boolean>,
        // so only this order keeps them apart.
        belnefenAppLambda61(`$autoLoginAttempted`, `$tokenValidated`)
    }

    companion object {
        @JvmStatic
        fun create(
            `$autoLoginAttempted`: MutableState<Boolean>,
            `$tokenValidated`: MutableState<Boolean>
        ): MainActivityBelnefenAppLambda61 = MainActivityBelnefenAppLambda61(
            `$autoLoginAttempted`,
            `$tokenValidated`
        )
    }
}
