package com.belnefen.lightcontrol

import android.content.Context
import android.os.Handler
import android.widget.Toast

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.belnefen.lightcontrol.auth.AuthSessionSnapshot
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.auth.SharedPreferencesAuthSessionStore
import com.belnefen.lightcontrol.data.party.PartyLightFollowCoordinator
import com.belnefen.lightcontrol.data.party.PartyRealtimeSession
import kotlin.concurrent.thread

/**
 * Bundles every piece of state that logout touches into one no-argument action that can be used as
 * a click handler. These include the party session and follow coordinator, their status strings,
 * the stored auth session, the pending login return and party join, and the tab and screen.
 * Because these are the caller's shared state objects, logout's writes reach the whole UI.
 */
internal class LogoutCurrentAccountAction(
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

/**
 * Logs the current account out: the party room and its light follow end first, then the server's
 * session is closed off the main thread, and the local session goes with it (also when the server
 * can't be reached). The app then shows Main's profile tab signed out. A logout already running,
 * or an account changed meanwhile, leaves everything as it is.
 */
internal fun logoutCurrentAccount(
    authRepository: DefaultAuthRepository,
    accountActionBusy: MutableState<Boolean>,
    partyRealtime: PartyRealtimeSession,
    partyLightFollowCoordinator: PartyLightFollowCoordinator,
    partyFollowStatus: MutableState<String>,
    partyControlStatus: MutableState<String>,
    selectedPartyRoom: MutableState<PartyRoomSummary?>,
    loginActionStatus: MutableState<String>,
    mainHandler: Handler,
    authSessionStore: SharedPreferencesAuthSessionStore,
    context: Context,
    authSession: MutableState<AuthSessionSnapshot>,
    pendingLoginReturn: MutableState<AppScreen>,
    pendingPartyJoinRoom: MutableState<PartyRoomSummary?>,
    selectedTab: MutableIntState,
    currentScreen: MutableState<AppScreen>,
) {
    if (accountActionBusy.value) return
    val action = authRepository.beginAccountAction() ?: return
    accountActionBusy.value = true
    leaveAccountParty(partyLightFollowCoordinator, partyRealtime, partyFollowStatus, partyControlStatus, selectedPartyRoom, pendingPartyJoinRoom)
    thread(name = "BelnefenLogout") {
        // The repository ends the local session whatever the server answers, unless the account
        // changed meanwhile.
        authRepository.logout(action)
        mainHandler.post {
            accountActionBusy.value = false
            authSession.value = authSessionStore.snapshot()
            if (!authSession.value.isLoggedIn) {
                showSignedOut(loginActionStatus, pendingLoginReturn, selectedTab, currentScreen)
                Toast.makeText(context, "已退出登录", Toast.LENGTH_SHORT).show()
            }
        }
    }
}

/** The party room and its light follow end with the account that joined them. */
internal fun leaveAccountParty(
    partyLightFollowCoordinator: PartyLightFollowCoordinator,
    partyRealtime: PartyRealtimeSession,
    partyFollowStatus: MutableState<String>,
    partyControlStatus: MutableState<String>,
    selectedPartyRoom: MutableState<PartyRoomSummary?>,
    pendingPartyJoinRoom: MutableState<PartyRoomSummary?>,
) {
    partyLightFollowCoordinator.stop()
    partyRealtime.end()
    partyFollowStatus.value = ""
    partyControlStatus.value = ""
    selectedPartyRoom.value = null
    pendingPartyJoinRoom.value = null
}

/** After the account is gone the app shows Main's profile tab, signed out. */
internal fun showSignedOut(
    loginActionStatus: MutableState<String>,
    pendingLoginReturn: MutableState<AppScreen>,
    selectedTab: MutableIntState,
    currentScreen: MutableState<AppScreen>,
) {
    loginActionStatus.value = ""
    pendingLoginReturn.value = AppScreen.Main
    selectedTab.intValue = AppTab.Profile.ordinal
    currentScreen.value = AppScreen.Main
}
