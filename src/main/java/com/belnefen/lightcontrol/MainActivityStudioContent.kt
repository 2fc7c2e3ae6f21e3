/*
 * Builds the light studio screen and hands it callbacks that turn studio actions into light
 * output, navigation and cleanup. All callbacks share the same state holders and controllers, and
 * they read each state's value when they run rather than when the screen is composed. Colour
 * frames go through the shared dispatch helper to the selected devices, the bracelet broadcast and
 * the phone outputs, and also go to the transmitter when it is music-ready. Turning off,
 * cancelling pending output and leaving the studio each reset the same controllers. Leaving the
 * studio also drops the studio's saved UI state before navigating back.
 */
package com.belnefen.lightcontrol

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.ImageBitmap
import com.belnefen.lightcontrol.access.CreativeFeature
import com.belnefen.lightcontrol.access.CreativeFeatureAccess
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.ble.NativeBraceletBroadcastController
import com.belnefen.lightcontrol.ble.NativeLightBleController
import com.belnefen.lightcontrol.data.party.PartyLightFollowCoordinator
import com.belnefen.lightcontrol.data.party.PartyRealtimeSession
import com.belnefen.lightcontrol.data.party.PartyRealtimeView
import com.belnefen.lightcontrol.devices.LightControlColorState
import com.belnefen.lightcontrol.network.BelnefenApiClient
import com.belnefen.lightcontrol.protocol.LightCommand
import com.belnefen.lightcontrol.protocol.LightRgbColor
import com.belnefen.lightcontrol.protocol.PhoneLightEffectState
import com.belnefen.lightcontrol.studio.StudioFrame
import com.belnefen.lightcontrol.studio.StudioScreen
import com.belnefen.lightcontrol.transmitter.TxSession
import com.belnefen.lightcontrol.transmitter.TxSessionState
import kotlinx.coroutines.Job
import kotlin.math.roundToInt

/**
 * Holds every controller and state holder the studio callbacks need, so one instance can be
 * invoked as a composable; most constructor state holders are only forwarded to the
 * back-navigation helper.
 */
internal class MainActivityStudioContent(
    private val incomingProgram: String?,
    private val reviewScreen: String,
    private val controlTargets: SnapshotStateList<DeviceControlTarget>,
    private val transmitterMusicReady: Boolean,
    private val studioApi: BelnefenApiClient,
    private val onIncomingHandled: () -> Unit,
    private val studioImage: ImageBitmap?,
    private val creativeAccess: CreativeFeatureAccess,
    private val requiredFeature: CreativeFeature,
    private val bleController: NativeLightBleController,
    private val transmitterSession: TxSession,
    private val studioEditorState: MutableState<Boolean>,
    private val deviceReturnScreenState: MutableState<AppScreen>,
    private val studioRoute: AppScreen,
    private val currentScreenState: MutableState<AppScreen>,
    private val phoneEffectState: PhoneLightEffectState,
    private val controlColorState: LightControlColorState,
    private val braceletBroadcastController: NativeBraceletBroadcastController,
    private val transmitterState: State<TxSessionState>,
    private val studioScreenStates: SaveableStateHolder,
    private val selectedTabState: MutableIntState,
    private val context: Context,
    private val partyRealtimeState: State<PartyRealtimeView>,
    private val partyRealtime: PartyRealtimeSession,
    private val partyLightFollowCoordinator: PartyLightFollowCoordinator,
    private val profileReturnScreenState: MutableState<AppScreen>,
    private val feedbackReturnScreenState: MutableState<AppScreen>,
    private val feedbackInitialCategoryState: MutableState<String>,
    private val feedbackInitialDescriptionState: MutableState<String>,
    private val authRepository: DefaultAuthRepository,
    private val deviceSwitchReturnScreenState: MutableState<AppScreen>,
    private val braceletBroadcastModeEnabledState: MutableState<Boolean>,
    private val phoneOutputTargetsState: MutableState<Set<String>>,
    private val phoneOutputBroadcastState: MutableState<Boolean>,
    private val phoneEffectJobState: MutableState<Job?>,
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
) {
    // Derives display flags from the current state on each recomposition, builds remembered
    // callbacks keyed on the objects they use, and passes everything to StudioScreen in positional
    // order.
    @Composable
    operator fun invoke() {
        val studioEditor = studioEditorState.value
        // Null when no incoming program was given, so StudioScreen receives no URI to load.
        val incomingUri = incomingProgram?.let { Uri.parse(it) }
        val playerMode = currentScreenState.value == AppScreen.LightPlayer
        // Fine mode needs an exact match of the review screen name, while the mode string below
        // only strips the prefix, so "light_studio_fine" gives "fine" and a name without the
        // prefix passes through unchanged.
        val fineMode = reviewScreen == "light_studio_fine"
        val studioMode = reviewScreen.removePrefix("light_studio_")
        // Counts the transmitter as a target when it is music-ready, but does not count phone
        // outputs.
        val hasControlTarget = controlTargets.any { it.selected } ||
            transmitterMusicReady ||
            braceletBroadcastModeEnabledState.value
        // Summary such as "2 台设备 + 发射器", or a placeholder when nothing is selected.
        val controlTargetSummary = listOfNotNull(
            controlTargets.count { it.selected }.takeIf { it > 0 }?.let { "$it 台设备" },
            if (transmitterMusicReady) "发射器" else null,
            if (braceletBroadcastModeEnabledState.value) "广播控制" else null,
        ).joinToString(" + ").ifEmpty { "暂无控制目标" }

        // Returns false at once when the creative feature is not allowed. Otherwise it clears
        // queued colours on each selected device and on the transmitter, then reports whether any
        // output path remains: selected devices, bracelet broadcast mode, phone broadcast, or at
        // least one phone output target. The transmitter alone does not make this true.
        val prepareStudioOutput: suspend () -> Boolean =
            remember(creativeAccess, requiredFeature, bleController, transmitterSession) {
                suspend {
                    if (!creativeAccess.allows(requiredFeature)) {
                        false
                    } else {
                        // Cancelling first drops stale queued colours, so new studio output does
                        // not follow colours left over from earlier.
                        controlTargets
                            .filter { it.selected }
                            .forEach { bleController.cancelPendingColors(it.address) }
                        transmitterSession.cancelPending()
                        controlTargets.any { it.selected } ||
                            braceletBroadcastModeEnabledState.value ||
                            phoneOutputBroadcastState.value ||
                            phoneOutputTargetsState.value.isNotEmpty()
                    }
                }
            }

        // Remembered on the state object, so StudioScreen gets a stable lambda across
        // recompositions.
        val onStudioEditorChange: (Boolean) -> Unit = remember(studioEditorState) {
            { studioEditorState.value = it }
        }

        // The Boolean argument is ignored.
        val onOpenDeviceSync: (Boolean) -> Unit =
            remember(deviceReturnScreenState, studioRoute, currentScreenState) {
                { _: Boolean ->
                    deviceReturnScreenState.value = studioRoute
                    // The return screen is set before the current screen changes, so the studio
                    // route is already recorded when the device sync screen becomes current.
                    currentScreenState.value = AppScreen.DeviceLightSync
                }
            }

        // Sends one studio frame to every active output and returns true if at least one path
        // reports success; without the feature it sends nothing and returns false.
        // transmitterMusicReady is a key, so the lambda is rebuilt when readiness changes.
        val onFrame: (StudioFrame) -> Boolean = remember(
            creativeAccess,
            requiredFeature,
            phoneEffectState,
            bleController,
            controlColorState,
            braceletBroadcastController,
            transmitterMusicReady,
            transmitterSession,
        ) {
            { frame: StudioFrame ->
                if (creativeAccess.allows(requiredFeature)) {
                    // Channels in 0..1 are scaled to 0..255 and brightness to 0..100 with
                    // rounding. For example, r = 0.5 gives 127.5, which rounds to 128, and
                    // brightness 0.42 gives 42.
                    val ordinary = dispatchLightCommandToControlTargets(
                        controlTargets,
                        phoneEffectState,
                        braceletBroadcastController,
                        braceletBroadcastModeEnabledState,
                        phoneEffectJobState,
                        phoneOutputTargetsState,
                        phoneOutputBroadcastState,
                        bleController,
                        controlColorState,
                        LightCommand.SetColor(
                            LightRgbColor(
                                (frame.color.r * 255.0).roundToInt(),
                                (frame.color.g * 255.0).roundToInt(),
                                (frame.color.b * 255.0).roundToInt(),
                            ),
                            (frame.brightness * 100).roundToInt(),
                            true,
                        ),
                    ).success
                    // The transmitter receives the frame as an RRGGBB hex string.
                    val transmitter = if (transmitterMusicReady) {
                        // The same rounded channels are formatted as two uppercase hex digits
                        // each, so r = 1.0, g = 0.5, b = 0.0 gives "FF8000". Brightness is passed
                        // unscaled, as the frame's own value.
                        transmitterSession.musicFrame(
                            "%02X%02X%02X".format(
                                (frame.color.r * 255.0).roundToInt(),
                                (frame.color.g * 255.0).roundToInt(),
                                (frame.color.b * 255.0).roundToInt(),
                            ),
                            frame.brightness,
                        )
                    } else {
                        false
                    }
                    // Both sends have already run before this line, so a device success does not
                    // skip the transmitter, and the reverse also holds.
                    ordinary || transmitter
                } else {
                    false
                }
            }
        }

        // Clears queued output on the transmitter and on every selected device. The bracelet
        // broadcast is stopped only while broadcast mode is on.
        val onCancelPending: () -> Unit =
            remember(transmitterSession, braceletBroadcastController, bleController) {
                {
                    transmitterSession.cancelPending()
                    if (braceletBroadcastModeEnabledState.value) {
                        braceletBroadcastController.stop()
                    }
                    controlTargets
                        .filter { it.selected }
                        .forEach { bleController.cancelPendingColors(it.address) }
                }
            }

        // Turns off all outputs and returns nothing, so callers get no success signal.
        val onTurnOff: () -> Unit = remember(
            bleController,
            phoneEffectState,
            controlColorState,
            braceletBroadcastController,
            transmitterState,
            transmitterSession,
        ) {
            {
                // Queued colours are dropped before the off command, so a colour still waiting for
                // a device cannot be sent after it.
                controlTargets
                    .filter { it.selected }
                    .forEach { bleController.cancelPendingColors(it.address) }
                // Uses the same dispatch path as the studio frames, so the off command reaches the
                // bracelet broadcast, the phone outputs and the selected devices alike.
                dispatchLightCommandToControlTargets(
                    controlTargets,
                    phoneEffectState,
                    braceletBroadcastController,
                    braceletBroadcastModeEnabledState,
                    phoneEffectJobState,
                    phoneOutputTargetsState,
                    phoneOutputBroadcastState,
                    bleController,
                    controlColorState,
                    LightCommand.TurnOff,
                    true,
                )
                // The transmitter is stopped only when it has a sync profile; with none, it is
                // left alone.
                if (transmitterState.value.syncProfile != null) {
                    transmitterSession.stop(false)
                }
            }
        }

        // Only some of the state holders passed below are remember keys. The rest are read through
        // this instance when the lambda runs.
        val onLeaveStudio: () -> Unit = remember(
            studioScreenStates,
            studioRoute,
            currentScreenState,
            selectedTabState,
            context,
            partyRealtimeState,
            partyRealtime,
            partyLightFollowCoordinator,
            profileReturnScreenState,
            feedbackReturnScreenState,
            feedbackInitialCategoryState,
            feedbackInitialDescriptionState,
            authRepository,
            deviceReturnScreenState,
            deviceSwitchReturnScreenState,
        ) {
            {
                // Dropping the saved state keyed by the studio route's name means the next visit
                // to the studio starts without the previous screen's remembered UI state. This
                // runs before navigation so the state is cleared even if the route changes.
                studioScreenStates.removeState(studioRoute.name)
                // Delegates to the app-wide back handler with every return-screen and status
                // holder, so leaving the studio follows the same back rules as other screens.
                navigateBackInApp(
                    context = context,
                    authRepository = authRepository,
                    currentScreen = currentScreenState,
                    selectedTab = selectedTabState,
                    tutorialReturnScreen = tutorialReturnScreenState,
                    partyRealtimeView = partyRealtimeState,
                    partyRealtime = partyRealtime,
                    partyLightFollowCoordinator = partyLightFollowCoordinator,
                    partyFollowStatus = partyFollowStatusState,
                    partyControlStatus = partyControlStatusState,
                    selectedPartyRoom = selectedPartyRoomState,
                    profileReturnScreen = profileReturnScreenState,
                    connectionSelfCheckReturnScreen = connectionSelfCheckReturnScreenState,
                    suppressNextMyDevicesBack = suppressNextMyDevicesBackState,
                    feedbackReturnScreen = feedbackReturnScreenState,
                    feedbackInitialCategory = feedbackInitialCategoryState,
                    feedbackInitialDescription = feedbackInitialDescriptionState,
                    privacyReturnScreen = privacyReturnScreenState,
                    privacyResumeDocumentTitle = privacyResumeDocumentTitleState,
                    tutorialFavoritesReturnScreen = tutorialFavoritesReturnScreenState,
                    pendingLoginReturn = pendingLoginReturnState,
                    pendingPartyJoinRoom = pendingPartyJoinRoomState,
                    loginActionStatus = loginActionStatusState,
                    accountManagementReturnScreen = accountManagementReturnScreenState,
                    partyLeaveChoices = partyLeaveChoicesState,
                    deviceReturnScreen = deviceReturnScreenState,
                    deviceSwitchReturnScreen = deviceSwitchReturnScreenState,
                )
            }
        }

        // The arguments are positional, so their order must match StudioScreen's parameter list.
        // Swapping two of the same type, such as the Boolean flags or the () -> Unit callbacks,
        // would still compile but wire them wrongly.
        StudioScreen(
            playerMode,
            fineMode,
            studioMode,
            studioApi,
            hasControlTarget,
            controlTargetSummary,
            incomingUri,
            onIncomingHandled,
            studioImage,
            prepareStudioOutput,
            studioEditor,
            onStudioEditorChange,
            onOpenDeviceSync,
            onFrame,
            onCancelPending,
            onTurnOff,
            onLeaveStudio,
        )
    }
}
