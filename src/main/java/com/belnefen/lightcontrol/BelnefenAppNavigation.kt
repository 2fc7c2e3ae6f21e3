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
 * The app's back: from the shown screen to where the app opened it. A screen opened from several
 * places returns to the screen recorded in its return state when it was opened; the others return
 * to their parent screen, and a screen of a Main tab returns to that tab. On Main, back leaves a
 * tab other than the first for the first. Return states are read, never reset here: the screen
 * that opens a screen sets its return state first.
 */
internal fun navigateBackInApp(
    context: Context,
    authRepository: DefaultAuthRepository,
    currentScreen: MutableState<AppScreen>,
    selectedTab: MutableIntState,
    tutorialReturnScreen: State<AppScreen?>,
    partyRealtimeView: State<PartyRealtimeView>,
    partyRealtime: PartyRealtimeSession,
    partyLightFollowCoordinator: PartyLightFollowCoordinator,
    partyFollowStatus: MutableState<in String>,
    partyControlStatus: MutableState<in String>,
    selectedPartyRoom: State<PartyRoomSummary?>,
    profileReturnScreen: State<AppScreen?>,
    connectionSelfCheckReturnScreen: State<AppScreen?>,
    suppressNextMyDevicesBack: MutableState<Boolean>,
    feedbackReturnScreen: State<AppScreen?>,
    feedbackInitialCategory: MutableState<in String>,
    feedbackInitialDescription: MutableState<in String>,
    privacyReturnScreen: State<AppScreen?>,
    privacyResumeDocumentTitle: MutableState<in String>,
    tutorialFavoritesReturnScreen: State<AppScreen?>,
    pendingLoginReturn: State<AppScreen?>,
    pendingPartyJoinRoom: MutableState<PartyRoomSummary?>,
    loginActionStatus: MutableState<in String>,
    accountManagementReturnScreen: State<AppScreen?>,
    partyLeaveChoices: MutableState<Boolean>,
    deviceReturnScreen: State<AppScreen?>,
    deviceSwitchReturnScreen: State<AppScreen?>,
) {
    fun open(screen: AppScreen?, tab: AppTab? = null) {
        currentScreen.value = screen ?: AppScreen.Main
        if (tab != null && currentScreen.value == AppScreen.Main) selectedTab.intValue = tab.ordinal
    }
    when (currentScreen.value) {
        AppScreen.Main -> if (selectedTab.intValue != AppTab.Light.ordinal) selectedTab.intValue = AppTab.Light.ordinal
        AppScreen.Login -> {
            // Leaving the login drops what waited on it: a login under way, the room to join and
            // the last message.
            authRepository.cancelPendingLogin()
            pendingPartyJoinRoom.value = null
            loginActionStatus.value = ""
            open(pendingLoginReturn.value)
        }
        AppScreen.Feedback -> {
            feedbackInitialCategory.value = ""
            feedbackInitialDescription.value = ""
            open(feedbackReturnScreen.value, AppTab.Profile)
        }
        AppScreen.PrivacySecurity -> {
            privacyResumeDocumentTitle.value = ""
            open(privacyReturnScreen.value ?: AppScreen.Settings)
        }
        AppScreen.ToolboxDetail -> open(tutorialReturnScreen.value, AppTab.Toolbox)
        AppScreen.Favorites -> open(tutorialFavoritesReturnScreen.value, AppTab.Toolbox)
        AppScreen.ToolboxSearch, AppScreen.ToolboxCategory -> open(AppScreen.Main, AppTab.Toolbox)
        AppScreen.LightstickProfile, AppScreen.ProfileOverview -> open(profileReturnScreen.value, AppTab.Light)
        AppScreen.ConnectionSelfCheck -> open(connectionSelfCheckReturnScreen.value, AppTab.Light)
        AppScreen.DeviceSwitch -> open(deviceSwitchReturnScreen.value, AppTab.Light)
        AppScreen.DeviceLightSync, AppScreen.DeviceSettings -> open(deviceReturnScreen.value, AppTab.Light)
        AppScreen.AccountManagement -> open(accountManagementReturnScreen.value ?: AppScreen.Settings)
        AppScreen.MyDevices -> {
            // A back that a screen over My devices already took is not taken again here.
            if (suppressNextMyDevicesBack.value) suppressNextMyDevicesBack.value = false else open(AppScreen.Main, AppTab.Profile)
        }
        AppScreen.DeviceManagement, AppScreen.HelpCenter -> open(AppScreen.Main)
        AppScreen.NewAddress -> open(AppScreen.AddressManage)
        AppScreen.AddressManage -> open(AppScreen.Settings)
        AppScreen.Checkin, AppScreen.VipBenefits, AppScreen.Settings,
        AppScreen.ProfileDetail, AppScreen.ThemeColors ->
            open(AppScreen.Main, AppTab.Profile)
        AppScreen.HomeStyleSettings, AppScreen.HomeNotifications, AppScreen.LightControl -> open(AppScreen.Main, AppTab.Light)
        AppScreen.LightSign, AppScreen.LightStudio, AppScreen.LightPlayer -> open(AppScreen.Main, AppTab.Toolbox)
        AppScreen.Transmitter -> open(AppScreen.LightPlayer)
        AppScreen.BraceletBroadcast, AppScreen.AudioPool, AppScreen.ConcertSeatBinding -> open(AppScreen.LightControl)
        AppScreen.PartyCreateRoom, AppScreen.PartyPassword -> open(AppScreen.PartyRoomList)
        AppScreen.PartyRoomList -> open(AppScreen.Main, AppTab.Light)
        AppScreen.PartySettings, AppScreen.PartyRoomControl -> open(AppScreen.PartyRoomInfo)
        AppScreen.PartyRoomInfo -> {
            val room = selectedPartyRoom.value
            if (room != null && partyRealtimeView.value.roomId == room.id) {
                // Still in the room: the user chooses between leaving it and keeping it running.
                partyLeaveChoices.value = true
            } else {
                // The room is gone: its channel and light follow end with it.
                partyLightFollowCoordinator.stop()
                partyRealtime.end()
                partyFollowStatus.value = ""
                partyControlStatus.value = ""
                open(AppScreen.PartyRoomList)
            }
        }
    }
}

/**
 * The screen a review start opens (debuggable builds only, see MainActivity): an AppScreen by its
 * name, or a screen's review layout by its prefix (light_studio_fine opens the studio).
 */
internal fun reviewScreenTarget(reviewScreen: String): AppScreen? =
    AppScreen.entries.firstOrNull { it.name == reviewScreen } ?: when {
        reviewScreen.startsWith("light_studio_") -> AppScreen.LightStudio
        reviewScreen == "party_password_layout" -> AppScreen.PartyPassword
        reviewScreen == "party_settings_layout" -> AppScreen.PartySettings
        reviewScreen.startsWith("party_members_") -> AppScreen.PartyRoomInfo
        reviewScreen.startsWith("light_review_") -> AppScreen.LightControl
        else -> null
    }
