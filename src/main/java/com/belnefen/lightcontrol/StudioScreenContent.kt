/*
 * Wraps the studio screen's composable content as one object. When invoked, it turns the displayed
 * device artwork into a background, then composes StudioRouteContent inside a saveable-state scope
 * keyed by the current route's name. Every other captured dependency is handed on unchanged,
 * together with that background. State moves only through the holders passed in: the route content
 * can read the State fields and read or assign the MutableState fields. Any write made through a
 * MutableState field lands in the same holder this object received from its constructor.
 */
package com.belnefen.lightcontrol

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList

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
import com.belnefen.lightcontrol.ui.screens.home.HomeBackgroundAsset
import com.belnefen.lightcontrol.ui.screens.home.homeBackgroundBitmap

import kotlinx.coroutines.Job

/**
 * Implements the composable () -> Unit function type, so an instance can be used wherever
 * composable content of that shape is expected. Plain-value fields such as studioRoute,
 * displayedDeviceArtwork, incomingProgram, reviewScreen and transmitterMusicReady are fixed when
 * the instance is built, so invoke sees a different value only through a new instance. The State
 * and MutableState fields, by contrast, stay the same holder objects while their contents change.
 * partyRealtimeViewState and transmitterStateState are typed as read-only State, so code given
 * them through these fields can read but not assign.
 */
internal class StudioScreenContent(
    private val displayedDeviceArtwork: HomeBackgroundAsset,
    private val studioScreenStates: SaveableStateHolder,
    private val studioRoute: AppScreen,
    private val creativeAccess: CreativeFeatureAccess,
    private val currentScreenState: MutableState<AppScreen>,
    private val selectedTabState: MutableIntState,
    private val context: Context,
    private val partyRealtimeViewState: State<PartyRealtimeView>,
    private val partyRealtime: PartyRealtimeSession,
    private val partyLightFollowCoordinator: PartyLightFollowCoordinator,
    private val profileReturnScreenState: MutableState<AppScreen>,
    private val feedbackReturnScreenState: MutableState<AppScreen>,
    private val feedbackInitialCategoryState: MutableState<String>,
    private val feedbackInitialDescriptionState: MutableState<String>,
    private val authRepository: DefaultAuthRepository,
    private val deviceReturnScreenState: MutableState<AppScreen>,
    private val deviceSwitchReturnScreenState: MutableState<AppScreen>,
    private val tutorialReturnScreenState: MutableState<AppScreen>,
    private val partyFollowStatusState: MutableState<String>,
    private val partyControlStatusState: MutableState<String>,
    private val selectedPartyRoomState: MutableState<PartyRoomSummary?>,
    private val connectionSelfCheckReturnScreenState: MutableState<AppScreen>,
    private val suppressNextMyDevicesBackState: MutableState<Boolean>,
    private val privacyReturnScreenState: MutableState<AppScreen>,
    private val privacyResumeDocumentTitleState: MutableState<String>,
    private val tutorialFavoritesReturnScreenState: MutableState<AppScreen>,
    private val pendingLoginReturnState: MutableState<AppScreen>,
    private val pendingPartyJoinRoomState: MutableState<PartyRoomSummary?>,
    private val loginActionStatusState: MutableState<String>,
    private val accountManagementReturnScreenState: MutableState<AppScreen>,
    private val partyLeaveChoicesState: MutableState<Boolean>,
    private val incomingProgram: String?,
    private val reviewScreen: String?,
    private val controlTargets: SnapshotStateList<DeviceControlTarget>,
    private val transmitterMusicReady: Boolean,
    private val studioApi: BelnefenApiClient,
    private val onIncomingHandled: () -> Unit,
    private val bleController: NativeLightBleController,
    private val transmitterSession: TxSession,
    private val phoneEffectState: PhoneLightEffectState,
    private val controlColorState: LightControlColorState,
    private val braceletBroadcastController: NativeBraceletBroadcastController,
    private val transmitterStateState: State<TxSessionState>,
    private val braceletBroadcastModeEnabledState: MutableState<Boolean>,
    private val phoneOutputTargetsState: MutableState<Set<String>>,
    private val phoneOutputBroadcastState: MutableState<Boolean>,
    private val phoneEffectJobState: MutableState<Job?>,
) : @Composable () -> Unit {
    // Runs during composition and may run again on each recomposition. Each run calls
    // homeBackgroundBitmap again before entering the route's keyed scope.
    @Composable override fun invoke() {
        // This call sits outside SaveableStateProvider, so anything it remembers belongs to this
        // composable's own slot rather than to the route key. The background is therefore not part
        // of the state saved and restored per route.
        val homeBackgroundPainter = homeBackgroundBitmap(displayedDeviceArtwork)
        // SaveableStateProvider saves the rememberSaveable values of its content under this key
        // when that content leaves composition, and restores them when the same key is provided
        // again. For example, leaving one studio route for another and then coming back brings
        // back the first route's saved values, while routes with different names keep separate
        // entries. The holder allows a given key to be provided only once at a time.
        studioScreenStates.SaveableStateProvider(key = studioRoute.name) {
                // Every constructor field is forwarded under its own name, except
                // displayedDeviceArtwork, which reaches the content only as homeBackgroundPainter.
                // studioScreenStates is used twice: it backs the provider above and is also passed
                // down as an argument, so the route content holds the same holder.
                StudioRouteContent(
                    studioRoute = studioRoute,
                    creativeAccess = creativeAccess,
                    currentScreenState = currentScreenState,
                    selectedTabState = selectedTabState,
                    context = context,
                    partyRealtimeViewState = partyRealtimeViewState,
                    partyRealtime = partyRealtime,
                    partyLightFollowCoordinator = partyLightFollowCoordinator,
                    profileReturnScreenState = profileReturnScreenState,
                    feedbackReturnScreenState = feedbackReturnScreenState,
                    feedbackInitialCategoryState = feedbackInitialCategoryState,
                    feedbackInitialDescriptionState = feedbackInitialDescriptionState,
                    authRepository = authRepository,
                    deviceReturnScreenState = deviceReturnScreenState,
                    deviceSwitchReturnScreenState = deviceSwitchReturnScreenState,
                    tutorialReturnScreenState = tutorialReturnScreenState,
                    partyFollowStatusState = partyFollowStatusState,
                    partyControlStatusState = partyControlStatusState,
                    selectedPartyRoomState = selectedPartyRoomState,
                    connectionSelfCheckReturnScreenState = connectionSelfCheckReturnScreenState,
                    suppressNextMyDevicesBackState = suppressNextMyDevicesBackState,
                    privacyReturnScreenState = privacyReturnScreenState,
                    privacyResumeDocumentTitleState = privacyResumeDocumentTitleState,
                    tutorialFavoritesReturnScreenState = tutorialFavoritesReturnScreenState,
                    pendingLoginReturnState = pendingLoginReturnState,
                    pendingPartyJoinRoomState = pendingPartyJoinRoomState,
                    loginActionStatusState = loginActionStatusState,
                    accountManagementReturnScreenState = accountManagementReturnScreenState,
                    partyLeaveChoicesState = partyLeaveChoicesState,
                    incomingProgram = incomingProgram,
                    reviewScreen = reviewScreen,
                    controlTargets = controlTargets,
                    transmitterMusicReady = transmitterMusicReady,
                    studioApi = studioApi,
                    onIncomingHandled = onIncomingHandled,
                    homeBackgroundPainter = homeBackgroundPainter,
                    bleController = bleController,
                    transmitterSession = transmitterSession,
                    phoneEffectState = phoneEffectState,
                    controlColorState = controlColorState,
                    braceletBroadcastController = braceletBroadcastController,
                    transmitterStateState = transmitterStateState,
                    studioScreenStates = studioScreenStates,
                    braceletBroadcastModeEnabledState = braceletBroadcastModeEnabledState,
                    phoneOutputTargetsState = phoneOutputTargetsState,
                    phoneOutputBroadcastState = phoneOutputBroadcastState,
                    phoneEffectJobState = phoneEffectJobState,
                )
        }
    }
}
