/*
 * Wraps the party quota refresh in a no-argument callback, so a caller can hold a single () ->
 * Unit that later runs refreshPartyQuota with the repositories, state holders and main-thread
 * Handler captured here.
 */
package com.belnefen.lightcontrol

import android.os.Handler

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.party.PartyQuota
import com.belnefen.lightcontrol.data.party.PartyRepository

/**
 * Calling this only builds the lambda, and nothing refreshes until it is invoked; every invocation
 * passes the same captured state objects.
 */
fun partyQuotaRefreshAction(authRepository: DefaultAuthRepository, partyRepository: PartyRepository, partyQuotaLoading: MutableState<Boolean>, partyQuotaError: MutableState<String>, partyQuotaGeneration: MutableIntState, mainHandler: Handler, partyQuota: MutableState<PartyQuota>): () -> Unit = {
    refreshPartyQuota(
        authRepository = authRepository,
        partyRepository = partyRepository,
        partyQuotaLoading = partyQuotaLoading,
        partyQuotaError = partyQuotaError,
        partyQuotaGeneration = partyQuotaGeneration,
        mainHandler = mainHandler,
        partyQuota = partyQuota
    )
}
