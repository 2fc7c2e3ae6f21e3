/*
 * Renders one studio route by passing each of its parameters unchanged, and in the same order, to
 * StudioGateBody; nothing here reads, writes or checks any value. The app-wide values come in
 * mostly as State or MutableState holders rather than plain values. That lets the gate body and
 * the screens below it both read and write the same navigation targets, status texts, party
 * selections and output settings that the rest of the app uses. The homeBackgroundPainter bitmap,
 * which may be null, is handed on as the studio's picture, and the SaveableStateHolder is passed
 * through for the studio screens' saved state.
 */
package com.belnefen.lightcontrol

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.ImageBitmap
import com.belnefen.lightcontrol.access.CreativeFeatureAccess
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

/**
 * One studio route (Light Studio or Light Player) inside its saved-state slot: the gate body with
 * the app's state, the home artwork standing as the studio's picture.
 */
@Composable
internal fun StudioRouteContent(
    studioRoute: AppScreen,
    creativeAccess: CreativeFeatureAccess,
    currentScreenState: MutableState<AppScreen>,
    selectedTabState: MutableIntState,
    context: Context,
    partyRealtimeViewState: State<PartyRealtimeView>,
    partyRealtime: PartyRealtimeSession,
    partyLightFollowCoordinator: PartyLightFollowCoordinator,
    profileReturnScreenState: MutableState<AppScreen>,
    feedbackReturnScreenState: MutableState<AppScreen>,
    feedbackInitialCategoryState: MutableState<String>,
    feedbackInitialDescriptionState: MutableState<String>,
    authRepository: DefaultAuthRepository,
    deviceReturnScreenState: MutableState<AppScreen>,
    deviceSwitchReturnScreenState: MutableState<AppScreen>,
    tutorialReturnScreenState: MutableState<AppScreen>,
    partyFollowStatusState: MutableState<String>,
    partyControlStatusState: MutableState<String>,
    selectedPartyRoomState: MutableState<PartyRoomSummary?>,
    connectionSelfCheckReturnScreenState: MutableState<AppScreen>,
    suppressNextMyDevicesBackState: MutableState<Boolean>,
    privacyReturnScreenState: MutableState<AppScreen>,
    privacyResumeDocumentTitleState: MutableState<String>,
    tutorialFavoritesReturnScreenState: MutableState<AppScreen>,
    pendingLoginReturnState: MutableState<AppScreen>,
    pendingPartyJoinRoomState: MutableState<PartyRoomSummary?>,
    loginActionStatusState: MutableState<String>,
    accountManagementReturnScreenState: MutableState<AppScreen>,
    partyLeaveChoicesState: MutableState<Boolean>,
    incomingProgram: String?,
    reviewScreen: String?,
    controlTargets: SnapshotStateList<DeviceControlTarget>,
    transmitterMusicReady: Boolean,
    studioApi: BelnefenApiClient,
    onIncomingHandled: () -> Unit,
    homeBackgroundPainter: ImageBitmap?,
    bleController: NativeLightBleController,
    transmitterSession: TxSession,
    phoneEffectState: PhoneLightEffectState,
    controlColorState: LightControlColorState,
    braceletBroadcastController: NativeBraceletBroadcastController,
    transmitterStateState: State<TxSessionState>,
    studioScreenStates: SaveableStateHolder,
    braceletBroadcastModeEnabledState: MutableState<Boolean>,
    phoneOutputTargetsState: MutableState<Set<String>>,
    phoneOutputBroadcastState: MutableState<Boolean>,
    phoneEffectJobState: MutableState<Job?>,
) {
    // The arguments are positional and follow this function's own parameter order, which must
    // match StudioGateBody's. Many neighbours share a type: several MutableState<AppScreen> return
    // screens, MutableState<String> statuses and MutableState<Boolean> flags. Exchanging two of
    // them would still compile and would quietly send one screen's return target or status to
    // another. When a parameter is added, put it in the same slot here, in the signature above and
    // in StudioGateBody. Holders such as currentScreenState and selectedTabState are passed
    // themselves, not their values, so the gate body always reads current values.
    StudioGateBody(
        studioRoute, creativeAccess, currentScreenState, selectedTabState, context, partyRealtimeViewState,
        partyRealtime, partyLightFollowCoordinator, profileReturnScreenState, feedbackReturnScreenState,
        feedbackInitialCategoryState, feedbackInitialDescriptionState, authRepository, deviceReturnScreenState,
        deviceSwitchReturnScreenState, tutorialReturnScreenState, partyFollowStatusState, partyControlStatusState,
        selectedPartyRoomState, connectionSelfCheckReturnScreenState, suppressNextMyDevicesBackState,
        privacyReturnScreenState, privacyResumeDocumentTitleState, tutorialFavoritesReturnScreenState,
        pendingLoginReturnState, pendingPartyJoinRoomState, loginActionStatusState,
        accountManagementReturnScreenState, partyLeaveChoicesState, incomingProgram, reviewScreen, controlTargets,
        transmitterMusicReady, studioApi, onIncomingHandled, homeBackgroundPainter, bleController,
        transmitterSession, phoneEffectState, controlColorState, braceletBroadcastController, transmitterStateState,
        studioScreenStates, braceletBroadcastModeEnabledState, phoneOutputTargetsState, phoneOutputBroadcastState,
        phoneEffectJobState,
    )
}
