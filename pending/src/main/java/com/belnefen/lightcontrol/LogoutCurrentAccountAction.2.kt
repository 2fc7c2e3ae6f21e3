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

/** Callback that logs out the current account with the captured app state. */
class LogoutCurrentAccountAction(
    private val authRepository: DefaultAuthRepository,
    private val accountActionBusy: MutableState<Boolean>,
    private val partyRealtime: PartyRealtimeSession,
    private val partyLightFollowCoordinator: PartyLightFollowCoordinator,
    private val partyFollowStatus: MutableState<String>,
    private val partyControlStatus: MutableState<String>,
    private val selectedPartyRoom: MutableState<PartyRoomSummary?>,
    private val loginActionStatus: MutableState<String>,
    private val mainHandler: Handler,
    private val authSessionStore: SharedPreferencesAuthSessionStore,
    private val context: Context,
    private val authSession: MutableState<AuthSessionSnapshot>,
    private val pendingLoginReturn: MutableState<AppScreen>,
    private val pendingPartyJoinRoom: MutableState<PartyRoomSummary?>,
    private val selectedTab: MutableIntState,
    private val currentScreen: MutableState<AppScreen>
) : () -> Unit {
    /**
     * The class implements () -> Unit so it can be handed over wherever a no-argument callback is
     * expected. It captures the MutableState holders themselves, not their values, so each call
     * sees the state as it is at that moment. Calling it twice runs the logout twice.
     */
    override fun invoke() {
        // Named arguments keep the sixteen same-typed holders matched to the right parameters.
        // Reordering the constructor cannot silently swap two MutableState<String> or
        // MutableState<PartyRoomSummary?> values.
        logoutCurrentAccount(
            authRepository = authRepository,
            accountActionBusy = accountActionBusy,
            partyRealtime = partyRealtime,
            partyLightFollowCoordinator = partyLightFollowCoordinator,
            partyFollowStatus = partyFollowStatus,
            partyControlStatus = partyControlStatus,
            selectedPartyRoom = selectedPartyRoom,
            loginActionStatus = loginActionStatus,
            mainHandler = mainHandler,
            authSessionStore = authSessionStore,
            context = context,
            authSession = authSession,
            pendingLoginReturn = pendingLoginReturn,
            pendingPartyJoinRoom = pendingPartyJoinRoom,
            selectedTab = selectedTab,
            currentScreen = currentScreen
        )
    }
}
