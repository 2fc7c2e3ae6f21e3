/*
 * Shows the light studio or light player entry behind a creative-feature gate. It keeps a saved
 * flag for editor or player mode and derives the feature that mode needs. It builds a back action
 * from the app's shared navigation state for the gate to use. Inside the gate it passes every
 * state holder to StudioGateContent, bundled as navigation arguments and callbacks. The callbacks
 * write to the caller's MutableState holders, switch the mode, and start or stop phone light
 * output, and each start cancels any earlier output job before launching a new one.
 */
package com.belnefen.lightcontrol

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.ImageBitmap

import com.belnefen.lightcontrol.access.CreativeFeature
import com.belnefen.lightcontrol.access.CreativeFeatureAccess
import com.belnefen.lightcontrol.access.CreativeFeatureGate
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.ble.NativeBraceletBroadcastController
import com.belnefen.lightcontrol.ble.NativeLightBleController
import com.belnefen.lightcontrol.data.party.PartyLightFollowCoordinator
import com.belnefen.lightcontrol.data.party.PartyRealtimeSession
import com.belnefen.lightcontrol.data.party.PartyRealtimeView
import com.belnefen.lightcontrol.devices.LightControlColorState
import com.belnefen.lightcontrol.network.BelnefenApiClient
import com.belnefen.lightcontrol.protocol.PhoneLightEffectState
import com.belnefen.lightcontrol.transmitter.TxSession
import com.belnefen.lightcontrol.transmitter.TxSessionState

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Apart from the editor flag, every value is a holder owned by the caller, so writes made through
 * the callbacks below reach every other part of the app that shares those same holders.
 */
@Composable
internal fun StudioGateBody(
    studioRoute: AppScreen,
    creativeAccess: CreativeFeatureAccess,
    currentScreen: MutableState<AppScreen>,
    selectedTab: MutableIntState,
    context: Context,
    partyRealtimeView: State<PartyRealtimeView>,
    partyRealtime: PartyRealtimeSession,
    partyLightFollowCoordinator: PartyLightFollowCoordinator,
    profileReturnScreen: MutableState<AppScreen>,
    feedbackReturnScreen: MutableState<AppScreen>,
    feedbackInitialCategory: MutableState<String>,
    feedbackInitialDescription: MutableState<String>,
    authRepository: DefaultAuthRepository,
    deviceReturnScreen: MutableState<AppScreen>,
    deviceSwitchReturnScreen: MutableState<AppScreen>,
    tutorialReturnScreen: MutableState<AppScreen>,
    partyFollowStatus: MutableState<String>,
    partyControlStatus: MutableState<String>,
    selectedPartyRoom: MutableState<PartyRoomSummary?>,
    connectionSelfCheckReturnScreen: MutableState<AppScreen>,
    suppressNextMyDevicesBack: MutableState<Boolean>,
    privacyReturnScreen: MutableState<AppScreen>,
    privacyResumeDocumentTitle: MutableState<String>,
    tutorialFavoritesReturnScreen: MutableState<AppScreen>,
    pendingLoginReturn: MutableState<AppScreen>,
    pendingPartyJoinRoom: MutableState<PartyRoomSummary?>,
    loginActionStatus: MutableState<String>,
    accountManagementReturnScreen: MutableState<AppScreen>,
    partyLeaveChoices: MutableState<Boolean>,
    incomingProgram: String?,
    reviewScreen: String?,
    controlTargets: SnapshotStateList<DeviceControlTarget>,
    transmitterMusicReady: Boolean,
    studioApi: BelnefenApiClient,
    onIncomingHandled: () -> Unit,
    studioImage: ImageBitmap?,
    bleController: NativeLightBleController,
    transmitterSession: TxSession,
    phoneEffectState: PhoneLightEffectState,
    controlColorState: LightControlColorState,
    braceletBroadcastController: NativeBraceletBroadcastController,
    transmitterState: State<TxSessionState>,
    studioScreenStates: SaveableStateHolder,
    braceletBroadcastModeEnabled: MutableState<Boolean>,
    phoneOutputTargets: MutableState<Set<String>>,
    phoneOutputBroadcast: MutableState<Boolean>,
    phoneEffectJob: MutableState<Job?>
) {
    // 创作页需要 EDITOR 权限，播放页只需 PLAYER 权限。
    var studioEditor by rememberSaveable {
        // The initializer runs only on first composition and the value survives recomposition and
        // configuration changes, so a later change to studioRoute does not reset it. Only
        // onEnterLightPlayer and onEnterLightStudio change the flag: entering with
        // AppScreen.LightStudio starts as true, and any other route starts as false.
        mutableStateOf(studioRoute == AppScreen.LightStudio)
    }
    // This is recomputed on every recomposition, so flipping studioEditor at once changes the
    // feature passed to the gate and used by the phone output access checks. A true flag selects
    // EDITOR and a false flag selects PLAYER.
    val requiredFeature = if (studioEditor) {
        CreativeFeature.EDITOR
    } else {
        CreativeFeature.PLAYER
    }
    // The back lambda is cached across recompositions and rebuilt only when one of the listed key
    // objects changes identity. Because the arguments are state holders, navigateBackInApp reads
    // their current values when it is invoked, not the values from when the lambda was built.
    val onDenied = remember(
        currentScreen,
        selectedTab,
        context,
        partyRealtimeView,
        partyRealtime,
        partyLightFollowCoordinator,
        profileReturnScreen,
        feedbackReturnScreen,
        feedbackInitialCategory,
        feedbackInitialDescription,
        authRepository,
        deviceReturnScreen,
        deviceSwitchReturnScreen
    ) {
        {
            // Leaving on denial goes through navigateBackInApp with every return-screen, party,
            // login and feedback holder, not through a direct write to currentScreen, so those
            // holders get updated on the way out.
            navigateBackInApp(
                context = context,
                authRepository = authRepository,
                currentScreen = currentScreen,
                selectedTab = selectedTab,
                tutorialReturnScreen = tutorialReturnScreen,
                partyRealtimeView = partyRealtimeView,
                partyRealtime = partyRealtime,
                partyLightFollowCoordinator = partyLightFollowCoordinator,
                partyFollowStatus = partyFollowStatus,
                partyControlStatus = partyControlStatus,
                selectedPartyRoom = selectedPartyRoom,
                profileReturnScreen = profileReturnScreen,
                connectionSelfCheckReturnScreen = connectionSelfCheckReturnScreen,
                suppressNextMyDevicesBack = suppressNextMyDevicesBack,
                feedbackReturnScreen = feedbackReturnScreen,
                feedbackInitialCategory = feedbackInitialCategory,
                feedbackInitialDescription = feedbackInitialDescription,
                privacyReturnScreen = privacyReturnScreen,
                privacyResumeDocumentTitle = privacyResumeDocumentTitle,
                tutorialFavoritesReturnScreen = tutorialFavoritesReturnScreen,
                pendingLoginReturn = pendingLoginReturn,
                pendingPartyJoinRoom = pendingPartyJoinRoom,
                loginActionStatus = loginActionStatus,
                accountManagementReturnScreen = accountManagementReturnScreen,
                partyLeaveChoices = partyLeaveChoices,
                deviceReturnScreen = deviceReturnScreen,
                deviceSwitchReturnScreen = deviceSwitchReturnScreen
            )
        }
    }

    // The gate receives the mode-dependent feature and the cached back action, and the content is
    // composed inside its trailing lambda. Switching mode changes the feature this gate is asked
    // about on the next recomposition.
    CreativeFeatureGate(
        access = creativeAccess,
        feature = requiredFeature,
        onBack = onDenied
    ) {
        // This scope belongs to the gate content's composition. When that content leaves
        // composition the scope is cancelled, and any phone output job launched from it is
        // cancelled too, even though phoneEffectJob still holds a reference to that job.
        val phoneOutputScope = rememberCoroutineScope()
        // Navigation holders are bundled in GateEntryNavigationArgs, while currentScreen and
        // deviceReturnScreen are passed directly. Stopping output runs in this order: cancel the
        // job, clear phoneEffectJob to null, end transmitter music, then stop phone-controlled
        // light on the targets. Beginning bracelet broadcast first sets the mode flag and then
        // clears the transmitter's remote effect override.
        StudioGateContent(
            incomingProgram = incomingProgram,
            reviewScreen = reviewScreen,
            controlTargets = controlTargets,
            transmitterMusicReady = transmitterMusicReady,
            studioApi = studioApi,
            onIncomingHandled = onIncomingHandled,
            studioImage = studioImage,
            creativeAccess = creativeAccess,
            requiredFeature = requiredFeature,
            bleController = bleController,
            transmitterSession = transmitterSession,
            studioEditor = studioEditor,
            deviceReturnScreen = deviceReturnScreen,
            studioRoute = studioRoute,
            currentScreen = currentScreen,
            phoneEffectState = phoneEffectState,
            controlColorState = controlColorState,
            braceletBroadcastController = braceletBroadcastController,
            transmitterState = transmitterState,
            studioScreenStates = studioScreenStates,
            braceletBroadcastModeEnabled = braceletBroadcastModeEnabled,
            phoneOutputTargets = phoneOutputTargets,
            phoneOutputBroadcast = phoneOutputBroadcast,
            phoneEffectJob = phoneEffectJob,
            navigationArgs = GateEntryNavigationArgs(
                selectedTab = selectedTab,
                context = context,
                partyRealtimeView = partyRealtimeView,
                partyRealtime = partyRealtime,
                partyLightFollowCoordinator = partyLightFollowCoordinator,
                profileReturnScreen = profileReturnScreen,
                feedbackReturnScreen = feedbackReturnScreen,
                feedbackInitialCategory = feedbackInitialCategory,
                feedbackInitialDescription = feedbackInitialDescription,
                authRepository = authRepository,
                deviceSwitchReturnScreen = deviceSwitchReturnScreen,
                tutorialReturnScreen = tutorialReturnScreen,
                partyFollowStatus = partyFollowStatus,
                partyControlStatus = partyControlStatus,
                selectedPartyRoom = selectedPartyRoom,
                connectionSelfCheckReturnScreen = connectionSelfCheckReturnScreen,
                suppressNextMyDevicesBack = suppressNextMyDevicesBack,
                privacyReturnScreen = privacyReturnScreen,
                privacyResumeDocumentTitle = privacyResumeDocumentTitle,
                tutorialFavoritesReturnScreen = tutorialFavoritesReturnScreen,
                pendingLoginReturn = pendingLoginReturn,
                pendingPartyJoinRoom = pendingPartyJoinRoom,
                loginActionStatus = loginActionStatus,
                accountManagementReturnScreen = accountManagementReturnScreen,
                partyLeaveChoices = partyLeaveChoices
            ),
            actions = GateEntryActions(
                onEnterLightPlayer = { studioEditor = false },
                onEnterLightStudio = { studioEditor = true },
                onBeginBraceletBroadcast = {
                    braceletBroadcastModeEnabled.value = true
                    transmitterSession.clearRemoteEffectOverride()
                },
                onRequestPhoneOutput = {
                    if (creativeAccess.allows(requiredFeature)) {
                        // The previous job is cancelled first, so repeated requests do not leave
                        // two output starts running side by side. The access check above this line
                        // prevents the launch entirely while the current feature is not allowed.
                        phoneEffectJob.value?.cancel()
                        // The new Job is stored so that onStopPhoneOutput and the next request can
                        // cancel it, and stopping resets the holder to null.
                        phoneEffectJob.value = phoneOutputScope.launch {
                            // startPhoneOutput repeats the access check when the coroutine
                            // actually runs. If access was withdrawn between the tap and that
                            // moment, it throws IllegalStateException before any target setup or
                            // music start happens.
                            startPhoneOutput(
                                creativeAccess = creativeAccess,
                                requiredFeature = requiredFeature,
                                transmitterSession = transmitterSession,
                                controlTargets = controlTargets,
                                bleController = bleController,
                                phoneOutputTargets = phoneOutputTargets,
                                braceletBroadcastModeEnabled = braceletBroadcastModeEnabled,
                                phoneOutputBroadcast = phoneOutputBroadcast
                            )
                        }
                    }
                },
                onStopPhoneOutput = {
                    phoneEffectJob.value?.cancel()
                    phoneEffectJob.value = null
                    transmitterSession.endMusic()
                    stopPhoneControlledLight(
                        controlTargets = controlTargets,
                        bleController = bleController,
                        phoneOutputTargets = phoneOutputTargets,
                        phoneOutputBroadcast = phoneOutputBroadcast
                    )
                },
                onIncomingProgramConsumed = { onIncomingHandled() }
            )
        )
    }
}
