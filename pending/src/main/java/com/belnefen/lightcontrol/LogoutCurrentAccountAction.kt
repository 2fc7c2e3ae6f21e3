package com.belnefen.lightcontrol

import android.content.Context
import android.os.Handler

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.belnefen.lightcontrol.auth.AuthSessionSnapshot
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.auth.SharedPreferencesAuthSessionStore
import com.belnefen.lightcontrol.data.party.PartyLightFollowCoordinator
import com.belnefen.lightcontrol.data.party.PartyRealtimeSession

/**
 * Bundles every piece of state that logout touches into one no-argument action that can be used as
 * a click handler. These include the party session and follow coordinator, their status strings,
 * the stored auth session, the pending login return and party join, and the tab and screen.
 * Because these are the caller's shared state objects, logout's writes reach the whole UI.
 */
private class LogoutCurrentAccountAction(
    private val authRepository: DefaultAuthRepository,
    private val accountActionBusyState: MutableState<Boolean>,
    private val partyRealtime: PartyRealtimeSession,
    private val partyLightFollowCoordinator: PartyLightFollowCoordinator,
    private val partyFollowStatusState: MutableState<String>,
    private val partyControlStatusState: MutableState<String>,
    private val selectedPartyRoomState: MutableState<PartyRoomSummary>,
    private val loginActionStatusState: MutableState<String>,
    private val mainHandler: Handler,
    private val authSessionStore: SharedPreferencesAuthSessionStore,
    private val context: Context,
    private val authSessionState: MutableState<AuthSessionSnapshot>,
    private val pendingLoginReturnState: MutableState<AppScreen?>,
    private val pendingPartyJoinRoomState: MutableState<PartyRoomSummary?>,
    private val selectedTabState: MutableIntState,
    private val currentScreenState: MutableState<AppScreen>,
) : () -> Unit {
    /**
     * Adds no logic of its own. Every call runs logoutCurrentAccount with the same captured
     * objects.
     */
    override fun invoke() {
        logoutCurrentAccount(
            authRepository = authRepository,
            accountActionBusyState = accountActionBusyState,
            partyRealtime = partyRealtime,
            partyLightFollowCoordinator = partyLightFollowCoordinator,
            partyFollowStatusState = partyFollowStatusState,
            partyControlStatusState = partyControlStatusState,
            selectedPartyRoomState = selectedPartyRoomState,
            loginActionStatusState = loginActionStatusState,
            mainHandler = mainHandler,
            authSessionStore = authSessionStore,
            context = context,
            authSessionState = authSessionState,
            pendingLoginReturnState = pendingLoginReturnState,
            pendingPartyJoinRoomState = pendingPartyJoinRoomState,
            selectedTabState = selectedTabState,
            currentScreenState = currentScreenState,
        )
    }
}
