/*
 * Bundles a Context, the auth and account repositories, an Android Handler and ten Compose state
 * holders into a no-argument function. Its invoke hands all fourteen to lambda155 and returns the
 * result. Unlike BelnefenAppLambda148, it captures no token string and no dialog, loading or timer
 * state, and its parameters start with $context rather than $token.
 */
package com.belnefen.lightcontrol

import android.content.Context
import android.os.Handler
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.account.AccountRepository

/**
 * Six state parameters are MutableState<String> (phone, code, name, email, password and confirm).
 * Their order here, in invoke and in create must stay aligned, because a mismatch still compiles.
 */
class BelnefenAppLambda155(
    val `$context`: Context,
    val `$repository`: DefaultAuthRepository,
    val `$phoneState`: MutableState<String>,
    val `$codeState`: MutableState<String>,
    val `$sendingState`: MutableState<Boolean>,
    val `$errorState`: MutableState<String?>,
    val `$successState`: MutableState<String?>,
    val `$tabIndex`: MutableIntState,
    val `$accountRepository`: AccountRepository,
    val `$handler`: Handler,
    val `$nameState`: MutableState<String>,
    val `$emailState`: MutableState<String>,
    val `$passwordState`: MutableState<String>,
    val `$confirmState`: MutableState<String>
) : () -> Any? {
    /**
     * Reads no state itself; the holders reach lambda155 as references, so it sees their values as
     * of the call.
     */
    override fun invoke(): Any? = lambda155(
        `$context`, `$repository`, `$phoneState`, `$codeState`, `$sendingState`, `$errorState`, `$successState`, `$tabIndex`, `$accountRepository`, `$handler`, `$nameState`, `$emailState`, `$passwordState`, `$confirmState`
    )

    companion object {
        @JvmStatic
        fun create(
            `$context`: Context,
            `$repository`: DefaultAuthRepository,
            `$phoneState`: MutableState<String>,
            `$codeState`: MutableState<String>,
            `$sendingState`: MutableState<Boolean>,
            `$errorState`: MutableState<String?>,
            `$successState`: MutableState<String?>,
            `$tabIndex`: MutableIntState,
            `$accountRepository`: AccountRepository,
            `$handler`: Handler,
            `$nameState`: MutableState<String>,
            `$emailState`: MutableState<String>,
            `$passwordState`: MutableState<String>,
            `$confirmState`: MutableState<String>
        ): BelnefenAppLambda155 = BelnefenAppLambda155(`$context`, `$repository`, `$phoneState`, `$codeState`, `$sendingState`, `$errorState`, `$successState`, `$tabIndex`, `$accountRepository`, `$handler`, `$nameState`, `$emailState`, `$passwordState`, `$confirmState`)
    }
}
