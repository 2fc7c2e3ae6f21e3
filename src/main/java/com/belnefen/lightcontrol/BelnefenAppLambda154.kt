package com.belnefen.lightcontrol

import android.content.Context
import android.os.Handler
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.account.AccountRepository

/**
 * Its captures match BelnefenAppLambda153 one for one. Only the target, lambda154, differs.
 */
internal class BelnefenAppLambda154(
    val `$repository`: DefaultAuthRepository,
    val `$phoneState`: MutableState<String>,
    val `$codeState`: MutableState<String>,
    val `$sendingState`: MutableState<Boolean>,
    val `$tabIndex`: MutableIntState,
    val `$accountRepository`: AccountRepository,
    val `$handler`: Handler,
    val `$context`: Context,
    val `$nameState`: MutableState<String>,
    val `$emailState`: MutableState<AddressSummary?>,
    val `$passwordState`: MutableState<AddressDraft?>
) : (AddressSummary) -> Any? {
    /**
     * p1 is passed after the eleven captured values. Phone, code and name share one type, so
     * reordering any two compiles and sends input to the wrong field.
     */
    override fun invoke(p1: AddressSummary): Any? = lambda154(
        `$repository`, `$phoneState`, `$codeState`, `$sendingState`, `$tabIndex`, `$accountRepository`, `$handler`, `$context`, `$nameState`, `$emailState`, `$passwordState`, p1
    )

    companion object {
        @JvmStatic
        fun create(
            `$repository`: DefaultAuthRepository,
            `$phoneState`: MutableState<String>,
            `$codeState`: MutableState<String>,
            `$sendingState`: MutableState<Boolean>,
            `$tabIndex`: MutableIntState,
            `$accountRepository`: AccountRepository,
            `$handler`: Handler,
            `$context`: Context,
            `$nameState`: MutableState<String>,
            `$emailState`: MutableState<AddressSummary?>,
            `$passwordState`: MutableState<AddressDraft?>
        ): BelnefenAppLambda154 = BelnefenAppLambda154(`$repository`, `$phoneState`, `$codeState`, `$sendingState`, `$tabIndex`, `$accountRepository`, `$handler`, `$context`, `$nameState`, `$emailState`, `$passwordState`)
    }
}
