/*
 * Packs eight arguments into a () -> Unit that runs belnefenAppLambda66. create builds it, and
 * invoke may be called again and again with the same captured objects. The callee reads the
 * states' contents when it runs, not when this object is made.
 */
package com.belnefen.lightcontrol

import android.content.Context
import android.os.Handler
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.account.AccountRepository

/**
 * Holds the context, the auth repository, a nullable accountRepository, the Handler and four
 * states for belnefenAppLambda66. sessionRevokeNonce is a shared MutableIntState, so a value
 * written through it reaches every other reader.
 */
class MainActivityBelnefenAppLambda66(
    val `$context`: Context,
    val `$authRepository`: DefaultAuthRepository,
    val `$autoLoginInProgress`: MutableState<Boolean>,
    val `$sessionRevokedByServer`: MutableState<Boolean>,
    val `$autoLoginAttempted`: MutableState<Boolean>,
    val `$sessionRevokeNonce`: MutableIntState,
    val `$accountRepository`: AccountRepository?,
    val `$this_setContent`: Handler,
) : Function0<Unit> {
    override fun invoke() {
        // autoLoginInProgress, sessionRevokedByServer and autoLoginAttempted are three
        // MutableState<Boolean> in a row. Their order here must match the callee's parameters,
        // because a swap would still compile.
        belnefenAppLambda66(
            `$context`,
            `$authRepository`,
            `$autoLoginInProgress`,
            `$sessionRevokedByServer`,
            `$autoLoginAttempted`,
            `$sessionRevokeNonce`,
            `$accountRepository`,
            `$this_setContent`,
        )
    }

    companion object {
        @JvmStatic
        fun create(
            `$context`: Context,
            `$authRepository`: DefaultAuthRepository,
            `$autoLoginInProgress`: MutableState<Boolean>,
            `$sessionRevokedByServer`: MutableState<Boolean>,
            `$autoLoginAttempted`: MutableState<Boolean>,
            `$sessionRevokeNonce`: MutableIntState,
            `$accountRepository`: AccountRepository?,
            `$this_setContent`: Handler,
        ): MainActivityBelnefenAppLambda66 {
            return MainActivityBelnefenAppLambda66(
                `$context`,
                `$authRepository`,
                `$autoLoginInProgress`,
                `$sessionRevokedByServer`,
                `$autoLoginAttempted`,
                `$sessionRevokeNonce`,
                `$accountRepository`,
                `$this_setContent`,
            )
        }
    }
}
