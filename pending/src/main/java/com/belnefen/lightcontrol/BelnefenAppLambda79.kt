/*
 * Adapts four captured references into a String callback: invoke passes them, followed by the
 * received display string, to BelnefenAppKt.invokeLambda$79.
 */
package com.belnefen.lightcontrol

import android.content.Context
import android.os.Handler
import androidx.compose.runtime.MutableState
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import kotlin.jvm.functions.Function1

class BelnefenAppLambda79(
    val `$authToken`: MutableState<AuthSession?>,
    val `$context`: Context,
    val `$authRepository`: DefaultAuthRepository,
    val `$mainHandler`: Handler
) : Function1<String, Unit> {
    /**
     * $authToken goes over as the holder itself, so the target sees its value at call time, not
     * its value at construction.
     */
    override fun invoke(display: String) = BelnefenAppKt.`invokeLambda$79`(`$authToken`, `$context`, `$authRepository`, `$mainHandler`, display)

    companion object {
        @JvmStatic
        fun create(`$authToken`: MutableState<AuthSession?>, `$context`: Context, `$authRepository`: DefaultAuthRepository, `$mainHandler`: Handler): BelnefenAppLambda79 = BelnefenAppLambda79(`$authToken`, `$context`, `$authRepository`, `$mainHandler`)
    }
}
