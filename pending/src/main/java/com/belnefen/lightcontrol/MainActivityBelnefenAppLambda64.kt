/*
 * Freezes seven arguments for belnefenAppLambda64 into an object that can be kept as () -> Unit
 * and run any number of times. create builds it, and invoke repeats the call.
 */
package com.belnefen.lightcontrol

import android.os.Handler
import androidx.compose.runtime.MutableState
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.account.AccountRepository

/**
 * Binds the status and error states, both repositories and the Handler for belnefenAppLambda64.
 * accountRepository may be null and is passed on as is.
 */
class MainActivityBelnefenAppLambda64(
    val `$connectionStatus`: MutableState<String>,
    val `$authRepository`: DefaultAuthRepository,
    val `$registerErrorMessage`: MutableState<String?>,
    val `$qrConfirmStatus`: MutableState<String?>,
    val `$qrConfirmLauncher`: MutableState<String?>,
    val `$accountRepository`: AccountRepository?,
    val `$this_setContent`: Handler,
) : Function0<Unit> {
    /**
     * registerErrorMessage, qrConfirmStatus and qrConfirmLauncher are three MutableState<String?>
     * in a row, so only their position in this call decides which parameter each one fills. Keep
     * this order in step with the constructor and create.
     */
    override fun invoke() {
        belnefenAppLambda64(
            `$connectionStatus`,
            `$authRepository`,
            `$registerErrorMessage`,
            `$qrConfirmStatus`,
            `$qrConfirmLauncher`,
            `$accountRepository`,
            `$this_setContent`,
        )
    }

    companion object {
        @JvmStatic
        fun create(
            `$connectionStatus`: MutableState<String>,
            `$authRepository`: DefaultAuthRepository,
            `$registerErrorMessage`: MutableState<String?>,
            `$qrConfirmStatus`: MutableState<String?>,
            `$qrConfirmLauncher`: MutableState<String?>,
            `$accountRepository`: AccountRepository?,
            `$this_setContent`: Handler,
        ): MainActivityBelnefenAppLambda64 {
            return MainActivityBelnefenAppLambda64(
                `$connectionStatus`,
                `$authRepository`,
                `$registerErrorMessage`,
                `$qrConfirmStatus`,
                `$qrConfirmLauncher`,
                `$accountRepository`,
                `$this_setContent`,
            )
        }
    }
}
