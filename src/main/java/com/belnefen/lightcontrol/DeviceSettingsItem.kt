/*
 * Shows the top bar for a device-settings entry in a lazy list and wires its back action to
 * navigateBackInApp. The class holds the caller's shared navigation, feedback, login and party
 * state holders and passes them on unchanged. Because of this, the back handler reads and writes
 * the same state objects as the rest of the app. invoke builds the back callback inside remember
 * and hands it, with a fixed title, to IosTopBar.
 */
package com.belnefen.lightcontrol

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.party.PartyLightFollowCoordinator
import com.belnefen.lightcontrol.data.party.PartyRealtimeSession
import com.belnefen.lightcontrol.data.party.PartyRealtimeView

/**
 * Every constructor argument is a reference owned by the caller, and none is copied into local
 * state. Here the return-screen holders are typed as nullable AppScreen, where null stands for no
 * recorded return target.
 */
internal class DeviceSettingsItem(private val currentScreen: MutableState<AppScreen>, private val selectedTab: MutableIntState, private val context: Context, private val partyRealtimeView: State<PartyRealtimeView>, private val partyRealtime: PartyRealtimeSession, private val partyLightFollowCoordinator: PartyLightFollowCoordinator, private val profileReturnScreen: MutableState<AppScreen?>, private val feedbackReturnScreen: MutableState<AppScreen?>, private val feedbackInitialCategory: MutableState<String?>, private val feedbackInitialDescription: MutableState<String?>, private val authRepository: DefaultAuthRepository, private val deviceReturnScreen: MutableState<AppScreen?>, private val deviceSwitchReturnScreen: MutableState<AppScreen?>, private val tutorialReturnScreen: MutableState<AppScreen?>, private val partyFollowStatus: MutableState<String?>, private val partyControlStatus: MutableState<String>, private val selectedPartyRoom: MutableState<PartyRoomSummary?>, private val connectionSelfCheckReturnScreen: MutableState<AppScreen?>, private val suppressNextMyDevicesBack: MutableState<Boolean>, private val privacyReturnScreen: MutableState<AppScreen?>, private val privacyResumeDocumentTitle: MutableState<String?>, private val tutorialFavoritesReturnScreen: MutableState<AppScreen?>, private val pendingLoginReturn: MutableState<AppScreen?>, private val pendingPartyJoinRoom: MutableState<PartyRoomSummary?>, private val loginActionStatus: MutableState<String?>, private val accountManagementReturnScreen: MutableState<AppScreen?>, private val partyLeaveChoices: MutableState<Boolean>) {

    // Top bar of the device settings list item; back runs the app-wide back navigation.
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The keys are the holder objects, not their values. The callback is only rebuilt when a
        // different holder or service instance is supplied. Holders left out of the key list are
        // still reached through the class fields when the lambda runs.
        val onBack = remember(currentScreen, selectedTab, context, partyRealtimeView, partyRealtime, partyLightFollowCoordinator, profileReturnScreen, feedbackReturnScreen, feedbackInitialCategory, feedbackInitialDescription, authRepository, deviceReturnScreen, deviceSwitchReturnScreen) {
            {
                // All state values are read at call time inside navigateBackInApp. A tap therefore
                // acts on the navigation state as it is then, not as it was when the lambda was
                // remembered.
                navigateBackInApp(context, authRepository, currentScreen, selectedTab, tutorialReturnScreen, partyRealtimeView, partyRealtime, partyLightFollowCoordinator, partyFollowStatus, partyControlStatus, selectedPartyRoom, profileReturnScreen, connectionSelfCheckReturnScreen, suppressNextMyDevicesBack, feedbackReturnScreen, feedbackInitialCategory, feedbackInitialDescription, privacyReturnScreen, privacyResumeDocumentTitle, tutorialFavoritesReturnScreen, pendingLoginReturn, pendingPartyJoinRoom, loginActionStatus, accountManagementReturnScreen, partyLeaveChoices, deviceReturnScreen, deviceSwitchReturnScreen)
            }
        }
        // IosTopBar gets the same onBack instance on each recomposition while the remember keys
        // stay equal.
        IosTopBar("设备设置", onBack)
    }
}
