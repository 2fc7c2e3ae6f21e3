package com.belnefen.lightcontrol

import android.content.Context
import android.os.Handler
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.account.AccountRepository

/**
 * Has the same captures and call shape as DeleteAddressAction but forwards to setDefaultAddress. Tell the
 * two apart by the function they run, not by their fields.
 */
internal class SetDefaultAddressAction(
    val `$repository`: DefaultAuthRepository,
    val `$saveStatus`: MutableState<String>,
    val `$recordsStatus`: MutableState<String>,
    val `$busy`: MutableState<Boolean>,
    val `$accountRefresh`: MutableIntState,
    val `$accountRepository`: AccountRepository,
    val `$handler`: Handler,
    val `$context`: Context,
    val `$savedSummary`: MutableState<String>,
    val `$editing`: MutableState<AddressSummary?>,
    val `$pendingDraft`: MutableState<AddressDraft?>
) : (AddressSummary) -> Any? {
    /**
     * The AddressSummary given at call time goes last, after all eleven captured values. The two
     * statuses and the saved summary are all MutableState<String>, so keep this order in step with
     * setDefaultAddress's parameters.
     */
    override fun invoke(p1: AddressSummary): Any? = setDefaultAddress(
        `$repository`, `$saveStatus`, `$recordsStatus`, `$busy`, `$accountRefresh`, `$accountRepository`, `$handler`, `$context`, `$savedSummary`, `$editing`, `$pendingDraft`, p1
    )

    companion object {
        @JvmStatic
        fun create(
            `$repository`: DefaultAuthRepository,
            `$saveStatus`: MutableState<String>,
            `$recordsStatus`: MutableState<String>,
            `$busy`: MutableState<Boolean>,
            `$accountRefresh`: MutableIntState,
            `$accountRepository`: AccountRepository,
            `$handler`: Handler,
            `$context`: Context,
            `$savedSummary`: MutableState<String>,
            `$editing`: MutableState<AddressSummary?>,
            `$pendingDraft`: MutableState<AddressDraft?>
        ): SetDefaultAddressAction = SetDefaultAddressAction(`$repository`, `$saveStatus`, `$recordsStatus`, `$busy`, `$accountRefresh`, `$accountRepository`, `$handler`, `$context`, `$savedSummary`, `$editing`, `$pendingDraft`)
    }
}
