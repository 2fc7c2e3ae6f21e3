package com.belnefen.lightcontrol

import android.content.Context
import android.os.Handler
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.account.AccountRepository

/**
 * Runs saveAddress with fourteen values captured here plus an AddressDraft and two callbacks
 * supplied at call time.
 */
internal class SaveAddressAction(
    val `$saveStatus`: MutableState<String>,
    val `$repository`: DefaultAuthRepository,
    val `$context`: Context,
    val `$recordsStatus`: MutableState<String>,
    val `$busy`: MutableState<Boolean>,
    val `$accountRefresh`: MutableIntState,
    val `$accountRepository`: AccountRepository,
    val `$handler`: Handler,
    val `$savedSummary`: MutableState<String>,
    val `$editing`: MutableState<AddressSummary?>,
    val `$pendingDraft`: MutableState<AddressDraft?>,
    val `$owner`: MutableState<Pair<Boolean, String>>,
    val `$records`: MutableState<List<AddressSummary>>,
    val `$orders`: MutableState<List<OrderSummary>>
) : (AddressDraft, (Any?) -> Unit, (Any?) -> Unit) -> Any? {
    /**
     * Call-time arguments go last, in the order draft, p2, p3. p2 and p3 share the type (Any?) ->
     * Unit, so swapping them compiles and runs the wrong callback. Captured values keep
     * constructor order, and three MutableState<String> fields make a misorder easy to miss.
     */
    override fun invoke(p1: AddressDraft, p2: (Any?) -> Unit, p3: (Any?) -> Unit): Any? = saveAddress(
        `$saveStatus`, `$repository`, `$context`, `$recordsStatus`, `$busy`, `$accountRefresh`, `$accountRepository`, `$handler`, `$savedSummary`, `$editing`, `$pendingDraft`, `$owner`, `$records`, `$orders`, p1, p2, p3
    )

    companion object {
        @JvmStatic
        fun create(
            `$saveStatus`: MutableState<String>,
            `$repository`: DefaultAuthRepository,
            `$context`: Context,
            `$recordsStatus`: MutableState<String>,
            `$busy`: MutableState<Boolean>,
            `$accountRefresh`: MutableIntState,
            `$accountRepository`: AccountRepository,
            `$handler`: Handler,
            `$savedSummary`: MutableState<String>,
            `$editing`: MutableState<AddressSummary?>,
            `$pendingDraft`: MutableState<AddressDraft?>,
            `$owner`: MutableState<Pair<Boolean, String>>,
            `$records`: MutableState<List<AddressSummary>>,
            `$orders`: MutableState<List<OrderSummary>>
        ): SaveAddressAction = SaveAddressAction(`$saveStatus`, `$repository`, `$context`, `$recordsStatus`, `$busy`, `$accountRefresh`, `$accountRepository`, `$handler`, `$savedSummary`, `$editing`, `$pendingDraft`, `$owner`, `$records`, `$orders`)
    }
}
