/*
 * Captures $startDestination and $authToken and passes both, unchanged and in that order, to
 * BelnefenAppKt.invokeLambda$9 on each invoke.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function0

class BelnefenAppLambda9(
    val `$startDestination`: MutableState<String?>,
    val `$authToken`: MutableState<AuthSession?>
) : Function0<Unit> {
    override fun invoke() = BelnefenAppKt.`invokeLambda$9`(`$startDestination`, `$authToken`)

    companion object {
        // Static factory mirroring the constructor's two parameters.
        @JvmStatic
        fun create(`$startDestination`: MutableState<String?>, `$authToken`: MutableState<AuthSession?>): BelnefenAppLambda9 = BelnefenAppLambda9(`$startDestination`, `$authToken`)
    }
}
