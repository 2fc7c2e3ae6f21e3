/*
 * Hosts the transmitter screen. It wires TransmitterScreen to a TxSession, to scan start and stop
 * on NativeLightBleController, and to two ways of leaving the screen. The scan-stopped value is
 * read during composition, so a change to it recomposes invoke and passes the new value down. Both
 * exit callbacks clear transmitterReturnScreen after reading it, so a recorded return target is
 * used up by whichever exit runs first. The back exit falls back to navigateBackInApp, which
 * receives all the shared navigation and party state holders.
 */
package com.belnefen.lightcontrol

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.ble.NativeLightBleController
import com.belnefen.lightcontrol.data.party.PartyLightFollowCoordinator
import com.belnefen.lightcontrol.data.party.PartyRealtimeSession
import com.belnefen.lightcontrol.data.party.PartyRealtimeView
import com.belnefen.lightcontrol.transmitter.TransmitterScreen
import com.belnefen.lightcontrol.transmitter.TxSession

/**
 * Takes the caller's state holders by reference, so writes made here to currentScreen or
 * transmitterReturnScreen are seen by every other screen that shares them.
 */
internal class TransmitterScreenContent(private val transmitterSession: TxSession, private val bleController: NativeLightBleController, private val currentScreen: MutableState<AppScreen>, private val transmitterReturnScreen: MutableState<AppScreen?>, private val selectedTab: MutableIntState, private val context: Context, private val partyRealtimeView: State<PartyRealtimeView>, private val partyRealtime: PartyRealtimeSession, private val partyLightFollowCoordinator: PartyLightFollowCoordinator, private val profileReturnScreen: MutableState<AppScreen>, private val feedbackReturnScreen: MutableState<AppScreen>, private val feedbackInitialCategory: MutableState<String>, private val feedbackInitialDescription: MutableState<String>, private val authRepository: DefaultAuthRepository, private val deviceReturnScreen: MutableState<AppScreen>, private val deviceSwitchReturnScreen: MutableState<AppScreen>, private val bleScanStopped: State<String?>, private val tutorialReturnScreen: MutableState<AppScreen>, private val partyFollowStatus: MutableState<String>, private val partyControlStatus: MutableState<String>, private val selectedPartyRoom: MutableState<PartyRoomSummary?>, private val connectionSelfCheckReturnScreen: MutableState<AppScreen>, private val suppressNextMyDevicesBack: MutableState<Boolean>, private val privacyReturnScreen: MutableState<AppScreen>, private val privacyResumeDocumentTitle: MutableState<String>, private val tutorialFavoritesReturnScreen: MutableState<AppScreen>, private val pendingLoginReturn: MutableState<AppScreen>, private val pendingPartyJoinRoom: MutableState<PartyRoomSummary?>, private val loginActionStatus: MutableState<String>, private val accountManagementReturnScreen: MutableState<AppScreen>, private val partyLeaveChoices: MutableState<Boolean>) {

    @Composable
    operator fun invoke() {
        val txSession = this.transmitterSession
        // Reading .value inside a composable subscribes this scope to bleScanStopped. Any new
        // value, null included, triggers recomposition and is passed to TransmitterScreen as a
        // plain String?.
        val scanStopped = bleScanStopped.value
        // Keyed on bleController, so the scan callbacks keep their identity until a different
        // controller instance is supplied.
        val function0 = remember(bleController) { { bleController.startScan() } }
        val function02 = remember<() -> Unit>(bleController) { { bleController.stopScan() } }
        // Return to the screen that opened the transmitter, or the light player if none was recorded.
        val function03 = remember<() -> Unit>(currentScreen, transmitterReturnScreen) {
            {
                // For example, if transmitterReturnScreen holds some screen X, currentScreen
                // becomes X. If it holds null, currentScreen becomes LightPlayer.
                currentScreen.value = transmitterReturnScreen.value ?: AppScreen.LightPlayer
                // Cleared after use so a later visit that records no return screen does not reuse
                // this one.
                transmitterReturnScreen.value = null
            }
        }
        // Back: use the recorded return screen if there is one, otherwise the app-wide back navigation.
        val function04 = remember<() -> Unit>(transmitterReturnScreen, currentScreen, selectedTab, context, partyRealtimeView, partyRealtime, partyLightFollowCoordinator, profileReturnScreen, feedbackReturnScreen, feedbackInitialCategory, feedbackInitialDescription, authRepository, deviceReturnScreen, deviceSwitchReturnScreen) {
            {
                // Copied into a local first because the next line clears the holder, and the
                // branch below still needs the target.
                val target = transmitterReturnScreen.value
                transmitterReturnScreen.value = null
                // Unlike function03 there is no LightPlayer default. A null target hands control
                // to the app-wide navigation instead.
                if (target != null) {
                    currentScreen.value = target
                } else {
                    navigateBackInApp(context, authRepository, currentScreen, selectedTab, tutorialReturnScreen, partyRealtimeView, partyRealtime, partyLightFollowCoordinator, partyFollowStatus, partyControlStatus, selectedPartyRoom, profileReturnScreen, connectionSelfCheckReturnScreen, suppressNextMyDevicesBack, feedbackReturnScreen, feedbackInitialCategory, feedbackInitialDescription, privacyReturnScreen, privacyResumeDocumentTitle, tutorialFavoritesReturnScreen, pendingLoginReturn, pendingPartyJoinRoom, loginActionStatus, accountManagementReturnScreen, partyLeaveChoices, deviceReturnScreen, deviceSwitchReturnScreen)
                }
            }
        }
        // The callbacks are passed by position in this order: start scan, stop scan, close to the
        // return screen, then back.
        TransmitterScreen(txSession, scanStopped, function0, function02, function03, function04)
    }
}
