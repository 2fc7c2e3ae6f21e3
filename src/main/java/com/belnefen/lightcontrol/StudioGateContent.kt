/*
 * Connects the studio gate to MainActivityStudioContent once the feature is granted. It forwards
 * its own arguments together with the members of navigationArgs. The studio's editor flag becomes
 * a state view whose reads return the latest studioEditor passed in. Writes to it never change the
 * value directly: they call the gate's actions, and the new mode shows up only when the caller
 * recomposes with a new studioEditor. A null reviewScreen is passed on as "". The incoming-program
 * callback comes from actions rather than from onIncomingHandled.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.ImageBitmap
import com.belnefen.lightcontrol.access.CreativeFeature
import com.belnefen.lightcontrol.access.CreativeFeatureAccess
import com.belnefen.lightcontrol.ble.NativeBraceletBroadcastController
import com.belnefen.lightcontrol.ble.NativeLightBleController
import com.belnefen.lightcontrol.devices.LightControlColorState
import com.belnefen.lightcontrol.network.BelnefenApiClient
import com.belnefen.lightcontrol.protocol.PhoneLightEffectState
import com.belnefen.lightcontrol.transmitter.TxSession
import com.belnefen.lightcontrol.transmitter.TxSessionState
import kotlinx.coroutines.Job

/**
 * What the studio gate shows once the feature is granted: the studio built by
 * MainActivityStudioContent. Its editor mode is the gate's own, switched through [actions].
 */
@Composable
internal fun StudioGateContent(
    incomingProgram: String?,
    reviewScreen: String?,
    controlTargets: SnapshotStateList<DeviceControlTarget>,
    transmitterMusicReady: Boolean,
    studioApi: BelnefenApiClient,
    onIncomingHandled: () -> Unit,
    studioImage: ImageBitmap?,
    creativeAccess: CreativeFeatureAccess,
    requiredFeature: CreativeFeature,
    bleController: NativeLightBleController,
    transmitterSession: TxSession,
    studioEditor: Boolean,
    deviceReturnScreen: MutableState<AppScreen>,
    studioRoute: AppScreen,
    currentScreen: MutableState<AppScreen>,
    phoneEffectState: PhoneLightEffectState,
    controlColorState: LightControlColorState,
    braceletBroadcastController: NativeBraceletBroadcastController,
    transmitterState: State<TxSessionState>,
    studioScreenStates: SaveableStateHolder,
    navigationArgs: GateEntryNavigationArgs,
    actions: GateEntryActions,
    braceletBroadcastModeEnabled: MutableState<Boolean>,
    phoneOutputTargets: MutableState<Set<String>>,
    phoneOutputBroadcast: MutableState<Boolean>,
    phoneEffectJob: MutableState<Job?>,
) {
    // The mode reads the gate's current value; setting it goes through the gate's actions.
    val currentEditor = rememberUpdatedState(studioEditor)
    // The view is rebuilt only when actions changes. Reading through rememberUpdatedState means a
    // new studioEditor value is seen without a rebuild. Setting true calls onEnterLightStudio and
    // setting false calls onEnterLightPlayer.
    val studioEditorState = remember(actions) {
        mutableStateView({ currentEditor.value }) { editor -> if (editor) actions.onEnterLightStudio() else actions.onEnterLightPlayer() }
    }
    // Inside this block, names such as selectedTab, context, partyRealtime and authRepository are
    // not parameters of this function; they resolve against navigationArgs.
    with(navigationArgs) {
        // Every argument is positional, and many neighbours share a type, such as the several
        // return screens and status strings. A swapped pair would still compile, so the order has
        // to follow MainActivityStudioContent's parameters. The trailing () runs the composable
        // that the call returns.
        MainActivityStudioContent(
            incomingProgram, reviewScreen.orEmpty(), controlTargets, transmitterMusicReady, studioApi,
            actions.onIncomingProgramConsumed, studioImage, creativeAccess, requiredFeature, bleController,
            transmitterSession, studioEditorState, deviceReturnScreen, studioRoute, currentScreen, phoneEffectState,
            controlColorState, braceletBroadcastController, transmitterState, studioScreenStates, selectedTab,
            context, partyRealtimeView, partyRealtime, partyLightFollowCoordinator, profileReturnScreen,
            feedbackReturnScreen, feedbackInitialCategory, feedbackInitialDescription, authRepository,
            deviceSwitchReturnScreen, braceletBroadcastModeEnabled, phoneOutputTargets, phoneOutputBroadcast,
            phoneEffectJob, tutorialReturnScreen, partyFollowStatus, partyControlStatus, selectedPartyRoom,
            connectionSelfCheckReturnScreen, suppressNextMyDevicesBack, privacyReturnScreen, privacyResumeDocumentTitle,
            tutorialFavoritesReturnScreen, pendingLoginReturn, pendingPartyJoinRoom, loginActionStatus,
            accountManagementReturnScreen, partyLeaveChoices,
        )()
    }
}
