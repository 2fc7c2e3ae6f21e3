/*
 * Turns one call to belnefenAppLambda5 into a value that can be kept and run later. create or the
 * constructor fixes the arguments once, and each later invoke repeats that same call with them.
 * Data moves one way only, from the stored fields into the callee. Nothing is returned, and no
 * field is ever reassigned, because all of them are val.
 */
package com.belnefen.lightcontrol

import android.content.Context
import android.os.Handler
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.account.AccountRepository

/**
 * Holds the eighteen values that belnefenAppLambda5 needs, so it can run later as a no-argument
 * callback. Each field keeps the reference passed in. A state object written by the callee is the
 * same one every other holder reads.
 */
class MainActivityBelnefenAppLambda5(
    val `$bluetoothStatus`: MutableState<String>,
    val `$connectionStatus`: MutableState<String>,
    val `$authRepository`: DefaultAuthRepository,
    val `$context`: Context,
    val `$qrConfirmStatus`: MutableState<String?>,
    val `$qrConfirmLauncher`: MutableState<String?>,
    val `$connectedDeviceIdState`: MutableState<String?>,
    val `$loginPasswordState`: MutableState<String>,
    val `$cancelCountdownSeconds`: MutableState<Int>,
    val `$registerSelectedFileUri`: MutableIntState,
    val `$registerPasswordInput`: MutableState<String>,
    val `$registerPasswordConfirm`: MutableState<String>,
    val `$registerNickname`: MutableState<String>,
    val `$registerSelectedFileName`: MutableState<String>,
    val `$accountRepository`: AccountRepository?,
    val `$this_setContent`: Handler,
    val `$isAdmin`: MutableState<Boolean?>,
    val `$autoLoginAttempted`: MutableState<Boolean>
) : Function0<Unit> {
    /**
     * Reads all eighteen fields at call time and passes them by position. Several neighbours share
     * a type, such as bluetoothStatus and connectionStatus, or the four MutableState<String>
     * holders from registerPasswordInput to registerSelectedFileName. The compiler would not catch
     * two of these swapped, so this order must match belnefenAppLambda5's parameter list.
     */
    override fun invoke() {
        // Nothing here counts or limits calls, so every invoke reaches belnefenAppLambda5 again
        // with the same objects.
        belnefenAppLambda5(
            `$bluetoothStatus`,
            `$connectionStatus`,
            `$authRepository`,
            `$context`,
            `$qrConfirmStatus`,
            `$qrConfirmLauncher`,
            `$connectedDeviceIdState`,
            `$loginPasswordState`,
            `$cancelCountdownSeconds`,
            `$registerSelectedFileUri`,
            `$registerPasswordInput`,
            `$registerPasswordConfirm`,
            `$registerNickname`,
            `$registerSelectedFileName`,
            `$accountRepository`,
            `$this_setContent`,
            `$isAdmin`,
            `$autoLoginAttempted`
        )
    }

    /**
     * create lets callers build an instance without naming the constructor. It adds no checks or
     * defaults and returns a new object each time. Two instances built from the same arguments are
     * still distinct objects and compare unequal, because the class defines no equals.
     */
    companion object {
        @JvmStatic
        fun create(
            `$bluetoothStatus`: MutableState<String>,
            `$connectionStatus`: MutableState<String>,
            `$authRepository`: DefaultAuthRepository,
            `$context`: Context,
            `$qrConfirmStatus`: MutableState<String?>,
            `$qrConfirmLauncher`: MutableState<String?>,
            `$connectedDeviceIdState`: MutableState<String?>,
            `$loginPasswordState`: MutableState<String>,
            `$cancelCountdownSeconds`: MutableState<Int>,
            `$registerSelectedFileUri`: MutableIntState,
            `$registerPasswordInput`: MutableState<String>,
            `$registerPasswordConfirm`: MutableState<String>,
            `$registerNickname`: MutableState<String>,
            `$registerSelectedFileName`: MutableState<String>,
            `$accountRepository`: AccountRepository?,
            `$this_setContent`: Handler,
            `$isAdmin`: MutableState<Boolean?>,
            `$autoLoginAttempted`: MutableState<Boolean>
        ): MainActivityBelnefenAppLambda5 = MainActivityBelnefenAppLambda5(
            `$bluetoothStatus`,
            `$connectionStatus`,
            `$authRepository`,
            `$context`,
            `$qrConfirmStatus`,
            `$qrConfirmLauncher`,
            `$connectedDeviceIdState`,
            `$loginPasswordState`,
            `$cancelCountdownSeconds`,
            `$registerSelectedFileUri`,
            `$registerPasswordInput`,
            `$registerPasswordConfirm`,
            `$registerNickname`,
            `$registerSelectedFileName`,
            `$accountRepository`,
            `$this_setContent`,
            `$isAdmin`,
            `$autoLoginAttempted`
        )
    }
}
