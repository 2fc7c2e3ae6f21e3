package com.belnefen.lightcontrol

import android.content.Context
import android.os.Handler
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.account.AccountRepository

/**
 * Runs lambda158 with fourteen values captured here plus an AddressDraft and two callbacks
 * supplied at call time.
 */
internal class BelnefenAppLambda158(
    val `$phoneState`: MutableState<String>,
    val `$repository`: DefaultAuthRepository,
    val `$context`: Context,
    val `$codeState`: MutableState<String>,
    val `$sendingState`: MutableState<Boolean>,
    val `$tabIndex`: MutableIntState,
    val `$accountRepository`: AccountRepository,
    val `$handler`: Handler,
    val `$nameState`: MutableState<String>,
    val `$emailState`: MutableState<AddressSummary?>,
    val `$passwordState`: MutableState<AddressDraft?>,
    val `$confirmState`: MutableState<Pair<Boolean, String>>,
    val `$loadingState`: MutableState<List<AddressSummary>>,
    val `$timerState`: MutableState<List<OrderSummary>>
) : (AddressDraft, (Any?) -> Unit, (Any?) -> Unit) -> Any? {
    /**
     * Call-time arguments go last, in the order draft, p2, p3. p2 and p3 share the type (Any?) ->
     * Unit, so swapping them compiles and runs the wrong callback. Captured values keep
     * constructor order, and three MutableState<String> fields make a misorder easy to miss.
     */
    override fun invoke(p1: AddressDraft, p2: (Any?) -> Unit, p3: (Any?) -> Unit): Any? = lambda158(
        `$phoneState`, `$repository`, `$context`, `$codeState`, `$sendingState`, `$tabIndex`, `$accountRepository`, `$handler`, `$nameState`, `$emailState`, `$passwordState`, `$confirmState`, `$loadingState`, `$timerState`, p1, p2, p3
    )

    companion object {
        @JvmStatic
        fun create(
            `$phoneState`: MutableState<String>,
            `$repository`: DefaultAuthRepository,
            `$context`: Context,
            `$codeState`: MutableState<String>,
            `$sendingState`: MutableState<Boolean>,
            `$tabIndex`: MutableIntState,
            `$accountRepository`: AccountRepository,
            `$handler`: Handler,
            `$nameState`: MutableState<String>,
            `$emailState`: MutableState<AddressSummary?>,
            `$passwordState`: MutableState<AddressDraft?>,
            `$confirmState`: MutableState<Pair<Boolean, String>>,
            `$loadingState`: MutableState<List<AddressSummary>>,
            `$timerState`: MutableState<List<OrderSummary>>
        ): BelnefenAppLambda158 = BelnefenAppLambda158(`$phoneState`, `$repository`, `$context`, `$codeState`, `$sendingState`, `$tabIndex`, `$accountRepository`, `$handler`, `$nameState`, `$emailState`, `$passwordState`, `$confirmState`, `$loadingState`, `$timerState`)
    }
}
