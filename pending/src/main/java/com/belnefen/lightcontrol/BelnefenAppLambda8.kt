/*
 * Packs five state holders into a no-argument callback that forwards them in constructor order to
 * BelnefenAppKt.invokeLambda$8, adding no logic of its own.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function0

class BelnefenAppLambda8(
    val `$startDestination`: MutableState<String?>,
    val `$authToken`: MutableState<AuthSession?>,
    val `$bootReady`: MutableState<Boolean>,
    val `$imported`: MutableState<Int>,
    val `$zipFile`: MutableState<String?>
) : Function0<Unit> {
    /**
     * Both $startDestination and $zipFile are MutableState<String?>, so swapping them still
     * compiles but sends the target's reads and writes to the wrong holder.
     */
    override fun invoke() = BelnefenAppKt.`invokeLambda$8`(`$startDestination`, `$authToken`, `$bootReady`, `$imported`, `$zipFile`)

    companion object {
        @JvmStatic
        fun create(`$startDestination`: MutableState<String?>, `$authToken`: MutableState<AuthSession?>, `$bootReady`: MutableState<Boolean>, `$imported`: MutableState<Int>, `$zipFile`: MutableState<String?>): BelnefenAppLambda8 = BelnefenAppLambda8(`$startDestination`, `$authToken`, `$bootReady`, `$imported`, `$zipFile`)
    }
}
