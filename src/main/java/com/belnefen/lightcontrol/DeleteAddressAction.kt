package com.belnefen.lightcontrol

import android.content.Context
import android.os.Handler
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.account.AccountRepository

/**
 * Its captures match SetDefaultAddressAction one for one. Only the target, deleteAddress, differs.
 */
internal class DeleteAddressAction(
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
     * p1 is passed after the eleven captured values. The two statuses and the saved summary share
     * one type, so reordering any two compiles and sends input to the wrong field.
     */
    override fun invoke(p1: AddressSummary): Any? = deleteAddress(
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
        ): DeleteAddressAction = DeleteAddressAction(`$repository`, `$saveStatus`, `$recordsStatus`, `$busy`, `$accountRefresh`, `$accountRepository`, `$handler`, `$context`, `$savedSummary`, `$editing`, `$pendingDraft`)
    }
}
