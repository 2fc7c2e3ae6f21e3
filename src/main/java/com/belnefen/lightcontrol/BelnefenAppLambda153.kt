package com.belnefen.lightcontrol

import android.content.Context
import android.os.Handler
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.account.AccountRepository

/**
 * Has the same captures and call shape as BelnefenAppLambda154 but forwards to lambda153. Tell the
 * two apart by the function they run, not by their fields.
 */
internal class BelnefenAppLambda153(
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
     * The AddressSummary given at call time goes last, after all eleven captured values. Phone,
     * code and name are all MutableState<String>, so keep this order in step with lambda153's
     * parameters.
     */
    override fun invoke(p1: AddressSummary): Any? = lambda153(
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
        ): BelnefenAppLambda153 = BelnefenAppLambda153(`$repository`, `$phoneState`, `$codeState`, `$sendingState`, `$tabIndex`, `$accountRepository`, `$handler`, `$context`, `$nameState`, `$emailState`, `$passwordState`)
    }
}
