package com.belnefen.lightcontrol

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.party.PartyLightFollowCoordinator
import com.belnefen.lightcontrol.data.party.PartyRealtimeSession
import com.belnefen.lightcontrol.data.party.PartyRealtimeView

/**
 * The app's navigation state that the studio behind its gate hands on to the in-app back path
 * when it is left. The holders are the app's own, so leaving changes the app's state.
 */
internal class GateEntryNavigationArgs(
    val selectedTab: MutableIntState,
    val context: Context,
    val partyRealtimeView: State<PartyRealtimeView>,
    val partyRealtime: PartyRealtimeSession,
    val partyLightFollowCoordinator: PartyLightFollowCoordinator,
    val profileReturnScreen: MutableState<AppScreen>,
    val feedbackReturnScreen: MutableState<AppScreen>,
    val feedbackInitialCategory: MutableState<String>,
    val feedbackInitialDescription: MutableState<String>,
    val authRepository: DefaultAuthRepository,
    val deviceSwitchReturnScreen: MutableState<AppScreen>,
    val tutorialReturnScreen: MutableState<AppScreen>,
    val partyFollowStatus: MutableState<String>,
    val partyControlStatus: MutableState<String>,
    val selectedPartyRoom: MutableState<PartyRoomSummary?>,
    val connectionSelfCheckReturnScreen: MutableState<AppScreen>,
    val suppressNextMyDevicesBack: MutableState<Boolean>,
    val privacyReturnScreen: MutableState<AppScreen>,
    val privacyResumeDocumentTitle: MutableState<String>,
    val tutorialFavoritesReturnScreen: MutableState<AppScreen>,
    val pendingLoginReturn: MutableState<AppScreen>,
    val pendingPartyJoinRoom: MutableState<PartyRoomSummary?>,
    val loginActionStatus: MutableState<String>,
    val accountManagementReturnScreen: MutableState<AppScreen>,
    val partyLeaveChoices: MutableState<Boolean>,
)
