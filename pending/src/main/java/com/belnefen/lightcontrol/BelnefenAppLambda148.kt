/*
 * Captures a token string, an auth repository, an account repository, a Context, an Android
 * Handler and a set of Compose state holders. It exposes them as a no-argument function whose
 * invoke passes all eighteen to lambda148 and returns its result. The object does no work of its
 * own, and the companion create is an alternative to the constructor with the identical parameter
 * order.
 */
package com.belnefen.lightcontrol

import android.content.Context
import android.os.Handler
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.account.AccountRepository

/**
 * $token is a String, so its value is fixed when the object is built, while the state holders are
 * read at call time. Six fields are MutableState<String>, four are MutableState<Boolean> and two
 * are MutableState<String?>, so swapping same-typed arguments still compiles.
 */
class BelnefenAppLambda148(
    val `$token`: String,
    val `$phoneState`: MutableState<String>,
    val `$repository`: DefaultAuthRepository,
    val `$context`: Context,
    val `$codeState`: MutableState<String>,
    val `$sendingState`: MutableState<Boolean>,
    val `$errorState`: MutableState<String?>,
    val `$successState`: MutableState<String?>,
    val `$dialogState`: MutableState<Boolean>,
    val `$tabIndex`: MutableIntState,
    val `$nameState`: MutableState<String>,
    val `$emailState`: MutableState<String>,
    val `$passwordState`: MutableState<String>,
    val `$confirmState`: MutableState<String>,
    val `$accountRepository`: AccountRepository,
    val `$handler`: Handler,
    val `$loadingState`: MutableState<Boolean>,
    val `$timerState`: MutableState<Boolean>
) : () -> Any? {
    /**
     * Forwards the fields in declaration order and returns lambda148's result as is.
     */
    override fun invoke(): Any? = lambda148(`$token`, `$phoneState`, `$repository`, `$context`, `$codeState`, `$sendingState`, `$errorState`, `$successState`, `$dialogState`, `$tabIndex`, `$nameState`, `$emailState`, `$passwordState`, `$confirmState`, `$accountRepository`, `$handler`, `$loadingState`, `$timerState`)

    companion object {
        // Makes create callable as a static method on the class itself; each call builds a new
        // instance.
        @JvmStatic
        fun create(
            `$token`: String,
            `$phoneState`: MutableState<String>,
            `$repository`: DefaultAuthRepository,
            `$context`: Context,
            `$codeState`: MutableState<String>,
            `$sendingState`: MutableState<Boolean>,
            `$errorState`: MutableState<String?>,
            `$successState`: MutableState<String?>,
            `$dialogState`: MutableState<Boolean>,
            `$tabIndex`: MutableIntState,
            `$nameState`: MutableState<String>,
            `$emailState`: MutableState<String>,
            `$passwordState`: MutableState<String>,
            `$confirmState`: MutableState<String>,
            `$accountRepository`: AccountRepository,
            `$handler`: Handler,
            `$loadingState`: MutableState<Boolean>,
            `$timerState`: MutableState<Boolean>
        ): BelnefenAppLambda148 = BelnefenAppLambda148(`$token`, `$phoneState`, `$repository`, `$context`, `$codeState`, `$sendingState`, `$errorState`, `$successState`, `$dialogState`, `$tabIndex`, `$nameState`, `$emailState`, `$passwordState`, `$confirmState`, `$accountRepository`, `$handler`, `$loadingState`, `$timerState`)
    }
}
