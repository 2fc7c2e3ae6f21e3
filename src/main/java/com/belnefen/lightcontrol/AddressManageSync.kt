/*
 * Runs the address sync and load only when the current screen is AddressManage and the session
 * snapshot reports a logged-in user. It first passes every address-related state holder to
 * syncAddressStateOwner. Then, depending on addressRecordsStatus, it passes the same holders, the
 * repositories and the main-thread Handler to refreshAddressRecords. The function keeps no state
 * of its own, since the caller owns every MutableState and MutableIntState it receives. Being
 * suspend, it must be called from a coroutine.
 */
package com.belnefen.lightcontrol

import android.content.Context
import android.os.Handler

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.belnefen.lightcontrol.auth.AuthSessionSnapshot
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.account.AccountRepository

/** On the address screen, aligns address state with the logged-in account and loads addresses if not yet read. */
internal suspend fun syncAddressManageState(
    currentScreen: MutableState<AppScreen>,
    authSession: MutableState<AuthSessionSnapshot>,
    context: Context,
    addressStateOwner: MutableState<Pair<Boolean, String>>,
    addressRecords: MutableState<List<AddressSummary>>,
    orderRecords: MutableState<List<OrderSummary>>,
    addressRecordsStatus: MutableState<String>,
    addressSaveStatus: MutableState<String>,
    addressRequestGeneration: MutableIntState,
    addressMutationBusy: MutableState<Boolean>,
    editingAddress: MutableState<AddressSummary?>,
    savedAddressSummary: MutableState<String>,
    pendingAddressDraft: MutableState<AddressDraft?>,
    authRepository: DefaultAuthRepository,
    accountRepository: AccountRepository,
    mainHandler: Handler
) {
    // Both conditions are read once per call, so if either is false nothing is synced or loaded
    // and the call does nothing.
    if (currentScreen.value == AppScreen.AddressManage && authSession.value.isLoggedIn) {
        syncAddressStateOwner(
            context = context,
            authSession = authSession,
            addressStateOwner = addressStateOwner,
            addressRecords = addressRecords,
            orderRecords = orderRecords,
            addressRecordsStatus = addressRecordsStatus,
            addressSaveStatus = addressSaveStatus,
            addressRequestGeneration = addressRequestGeneration,
            addressMutationBusy = addressMutationBusy,
            editingAddress = editingAddress,
            savedAddressSummary = savedAddressSummary,
            pendingAddressDraft = pendingAddressDraft
        )
        // This check runs after the owner sync, so it sees any status that sync wrote. A load
        // starts only when the status equals this exact literal, and any other status value skips
        // the request.
        if (addressRecordsStatus.value == "未读取") {
            // Gets the same state holders as the sync call, plus both repositories and
            // mainHandler.
            refreshAddressRecords(
                authRepository = authRepository,
                context = context,
                authSession = authSession,
                addressStateOwner = addressStateOwner,
                addressRecords = addressRecords,
                orderRecords = orderRecords,
                addressRecordsStatus = addressRecordsStatus,
                addressSaveStatus = addressSaveStatus,
                addressRequestGeneration = addressRequestGeneration,
                addressMutationBusy = addressMutationBusy,
                editingAddress = editingAddress,
                savedAddressSummary = savedAddressSummary,
                pendingAddressDraft = pendingAddressDraft,
                accountRepository = accountRepository,
                mainHandler = mainHandler
            )
        }
    }
}
