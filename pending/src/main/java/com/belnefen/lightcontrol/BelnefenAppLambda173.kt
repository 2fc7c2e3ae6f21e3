/*
 * Builds the light-control home screen inside Compose: it reads app-wide state holders, works out
 * the device targets and YDP structure sessions to show, and hands AccessLightHome a set of
 * remembered callbacks. Each callback is stored with composer.cache, so it survives recomposition
 * and is rebuilt only when its listed keys change. The callbacks write back into the same
 * MutableState holders the screen reads, so a user action shows up on the next recomposition.
 * Light commands go through one shared send routine for the control targets, and a one-slot array
 * lets the timer register a power action that its turn-off callback prefers over a plain TurnOff.
 */
package com.belnefen.lightcontrol

import android.content.Context
import android.os.Handler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.cache
import androidx.compose.runtime.getValue
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.belnefen.lightcontrol.auth.AuthSessionSnapshot
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.ble.BlePermissionStatus
import com.belnefen.lightcontrol.ble.LightBleDevice
import com.belnefen.lightcontrol.ble.NativeBraceletBroadcastController
import com.belnefen.lightcontrol.ble.NativeLightBleController
import com.belnefen.lightcontrol.data.account.AccountRepository
import com.belnefen.lightcontrol.data.party.PartyLightFollowCoordinator
import com.belnefen.lightcontrol.data.party.PartyQuota
import com.belnefen.lightcontrol.data.party.PartyRealtimeSession
import com.belnefen.lightcontrol.data.party.PartyRealtimeView
import com.belnefen.lightcontrol.data.party.PartyRepository
import com.belnefen.lightcontrol.devices.DeviceLocalStore
import com.belnefen.lightcontrol.devices.LightControlColorState
import com.belnefen.lightcontrol.devices.RememberedDevice
import com.belnefen.lightcontrol.permissions.NotificationPermissionStatus
import com.belnefen.lightcontrol.protocol.A3DeviceDetails
import com.belnefen.lightcontrol.protocol.A3Status
import com.belnefen.lightcontrol.protocol.LightCommand
import com.belnefen.lightcontrol.protocol.LightProtocolCatalog
import com.belnefen.lightcontrol.protocol.LightRgbColor
import com.belnefen.lightcontrol.protocol.PhoneLightEffectState
import com.belnefen.lightcontrol.ui.screens.home.HomeBackgroundAsset
import com.belnefen.lightcontrol.ydp.YdpSession
import com.belnefen.lightcontrol.ydp.YdpState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Serves as a composable content lambda in object form. Every state holder, repository and
 * controller the home screen needs is captured as a constructor field, and invoke is run by the
 * Compose runtime on each composition or recomposition of this content. Fields typed MutableState
 * or a snapshot collection are shared with the rest of the app. Writing them here changes what
 * other screens see, and what they write drives this screen.
 */
internal class BelnefenAppLambda173(
    private val controlTargets: SnapshotStateList<DeviceControlTarget>,
    private val reviewScreen: String,
    private val controlColorState: LightControlColorState,
    private val bleController: NativeLightBleController,
    private val selectedA3Ui: A3UiControl,
    private val a3StatesState: State<Map<String, A3Status>>,
    private val a3DetailsState: State<Map<String, A3DeviceDetails>>,
    private val displayedDeviceRecord: RememberedDevice,
    private val deviceLocalStore: DeviceLocalStore,
    private val context: Context,
    private val authRepository: DefaultAuthRepository,
    private val accountRepository: AccountRepository,
    private val mainHandler: Handler,
    private val themeAccentColor: Long,
    private val lightTimerPowerAction: Array<(() -> Boolean)?>,
    private val phoneEffectState: PhoneLightEffectState,
    private val currentThemeScheme: ColorScheme,
    private val runtimeTheme: BelnefenRuntimeTheme,
    private val braceletBroadcastController: NativeBraceletBroadcastController,
    private val phoneEffectScope: CoroutineScope,
    private val currentScreenState: MutableState<AppScreen>,
    private val selectedTabState: MutableIntState,
    private val partyRealtimeViewState: State<PartyRealtimeView>,
    private val partyRealtime: PartyRealtimeSession,
    private val partyLightFollowCoordinator: PartyLightFollowCoordinator,
    private val profileReturnScreenState: MutableState<AppScreen>,
    private val feedbackReturnScreenState: MutableState<AppScreen>,
    private val feedbackInitialCategoryState: MutableState<String>,
    private val feedbackInitialDescriptionState: MutableState<String>,
    private val deviceReturnScreenState: MutableState<AppScreen>,
    private val deviceSwitchReturnScreenState: MutableState<AppScreen>,
    private val profileDeviceAddressState: MutableState<String?>,
    private val partyRepository: PartyRepository,
    private val refreshDeviceProtocol: () -> Unit,
    private val runtimePermissions: Array<String>,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val activeDeviceAddressState: MutableState<String?>,
    private val connectingDeviceAddresses: SnapshotStateList<String>,
    private val discoveredDevices: SnapshotStateList<LightBleDevice>,
    private val braceletBroadcastModeEnabledState: MutableState<Boolean>,
    private val cachedProtocolCatalogState: MutableState<LightProtocolCatalog>,
    private val advancedProtocolCatalogState: MutableState<LightProtocolCatalog>,
    private val structureRequestedState: MutableState<Boolean>,
    private val ydpStatesState: State<Map<String, YdpState>>,
    private val blePermissionStatusState: MutableState<BlePermissionStatus>,
    private val notificationPermissionStatusState: MutableState<NotificationPermissionStatus>,
    private val bleScanStatusState: MutableState<String>,
    private val discoveredDeviceNameState: MutableState<String>,
    private val activeDeviceNameState: MutableState<String>,
    private val isBleReadyState: MutableState<Boolean>,
    private val lightControlStatusState: MutableState<String>,
    private val bleWriteRevisionState: MutableLongState,
    private val deviceProtocolStatusState: MutableState<String>,
    private val authSessionState: MutableState<AuthSessionSnapshot>,
    private val lightTimerStatusState: MutableState<String>,
    private val pendingLightTurnOffRunnableState: MutableState<Runnable?>,
    private val lightTimerDeadlineState: MutableState<Long?>,
    private val braceletBroadcastStatusState: MutableState<String>,
    private val readyA3Sessions: SnapshotStateMap<String, Long>,
    private val phoneOutputTargetsState: MutableState<Set<String>>,
    private val phoneOutputBroadcastState: MutableState<Boolean>,
    private val phoneEffectJobState: MutableState<Job?>,
    private val lastLightWriteStatusState: MutableState<String>,
    private val tutorialReturnScreenState: MutableState<AppScreen>,
    private val partyFollowStatusState: MutableState<String>,
    private val partyControlStatusState: MutableState<String>,
    private val selectedPartyRoomState: MutableState<PartyRoomSummary?>,
    private val connectionSelfCheckReturnScreenState: MutableState<AppScreen>,
    private val suppressNextMyDevicesBackState: MutableState<Boolean>,
    private val privacyReturnScreenState: MutableState<AppScreen>,
    private val privacyResumeDocumentTitleState: MutableState<String?>,
    private val tutorialFavoritesReturnScreenState: MutableState<AppScreen?>,
    private val pendingLoginReturnState: MutableState<AppScreen?>,
    private val pendingPartyJoinRoomState: MutableState<PartyRoomSummary?>,
    private val loginActionStatusState: MutableState<String?>,
    private val accountManagementReturnScreenState: MutableState<AppScreen>,
    private val partyLeaveChoicesState: MutableState<Boolean>,
    private val partyRoomsStatusState: MutableState<String>,
    private val partyListGenerationState: MutableIntState,
    private val partyQuotaState: MutableState<PartyQuota>,
    private val partyRoomsState: MutableState<List<PartyRoomSummary>>,
) : Function2<Composer, Int, Unit> {
    // p1 is the active Composer and p2 is the Compose change bitmask for this call. Nothing else
    // is passed in; all data comes from the captured fields.
    override fun invoke(p1: Composer, p2: Int) {
        val composer = p1
        val changed = p2
        // Records source-location metadata for Compose tooling. It does not change what is
        // composed.
        sourceInformation(composer, "C5272@291816L17,5274@291972L26,5275@292043L20,5278@292275L55,5280@292446L26,5281@292514L20,5302@294081L25,5303@294134L31,5304@294188L96,5299@293875L25,5300@293939L72,5306@294331L35,5309@294413L172,5313@294634L298,5318@294976L169,5322@295187L48,5323@295275L28,5324@295353L186,5331@295853L26,5332@295924L76,5333@296045L234,5337@296323L217,5342@296582L361,5270@291661L5304:MainActivity.kt#40u22l")
        // The low two bits of the change mask equal 2 only when nothing this lambda depends on is
        // known to have changed. If the composer is also in skipping mode, the whole group is
        // reused and none of the work below runs.
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Trace events are emitted only while a system trace is being recorded. The matching
            // traceEventEnd is at the end of this branch.
            if (isTraceInProgress()) {
                traceEventStart(530303661, changed, -1, "com.belnefen.lightcontrol.BelnefenApp.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:5270)")
            }
            // Reading the state's value during composition subscribes this group, so a change of
            // active device triggers recomposition.
            val activeAddress = activeDeviceAddressState.value
            // Recomputed on every recomposition from the current targets, the addresses still
            // connecting, the scan results and the broadcast-mode flag. The result is not cached.
            val multiControlCandidates = belnefenAppMultiControlCandidates(controlTargets, connectingDeviceAddresses, discoveredDevices, braceletBroadcastModeEnabledState)
            val cachedProtocolCatalog by cachedProtocolCatalogState
            val advancedProtocolCatalog by advancedProtocolCatalogState
            // Combines the cached and the advanced protocol catalogs into the effect list shown on
            // screen. Both are read through delegates, so a change to either catalog recomposes
            // this group.
            val protocolEffects = protocolDisplayEffects(cachedProtocolCatalog, advancedProtocolCatalog)
            // Read here so the screen recomposes when a structure read is requested.
            // consumeStructureRequest below sets the flag back to false once the request has been
            // handled.
            val structureReadRequested = structureRequestedState.value
            // A single selected target only gets a structure session when its YDP state is known.
            val protocolStructureSession = controlTargets.filter { it.selected }.singleOrNull()?.address
                ?.takeIf { ydpStatesState.value.containsKey(it) }
                ?.let { bleController.ydpSession(it) }
            // Null when nothing is selected or when any selected target has a different
            // protocolKey. For example, two selected "belnefen_ydp" targets form a group, but one
            // YDP target plus one other target does not.
            val groupedYdpTargets = controlTargets.filter { it.selected }.takeIf { it.isNotEmpty() && it.all { target -> target.protocolKey == "belnefen_ydp" } }
            // Prefer the active device among the grouped YDP targets, otherwise the first one.
            val groupedYdpStructureSession = groupedYdpTargets?.let { targets ->
                val target = targets.firstOrNull { it.address == activeDeviceAddressState.value } ?: targets.first()
                // Opens or looks up the YDP session for the chosen target's address. The result is
                // null-free only when groupedYdpTargets is non-null.
                bleController.ydpSession(target.address)
            }

            // Each replace group below wraps one remembered callback. The group keys keep slot
            // positions stable, so each cache call finds its own stored lambda.
            composer.startReplaceGroup(-1774751107)
            sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
            // composer.cache returns the stored lambda unless the key expression is true. Here a
            // new bleController instance is the only thing that rebuilds the scan callback.
            val startScan = composer.cache(composer.changedInstance(bleController)) {
                { belnefenAppStartScan(controlTargets, bleController) }
            }
            composer.endReplaceGroup()

            composer.startReplaceGroup(-1774746106)
            sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
            // changed() on the two State holders compares the holders, not the map contents. The
            // maps are read inside belnefenAppSelectControlTarget when a target is picked.
            val selectControlTarget = composer.cache(composer.changed(a3StatesState) or composer.changed(a3DetailsState) or composer.changedInstance(bleController)) {
                { address: String ->
                    belnefenAppSelectControlTarget(readyA3Sessions, controlTargets, connectingDeviceAddresses, discoveredDevices, braceletBroadcastModeEnabledState, activeDeviceAddressState, activeDeviceNameState, a3StatesState, a3DetailsState, bleController, lightControlStatusState, address)
                }
            }
            composer.endReplaceGroup()

            composer.startReplaceGroup(-1774743840)
            sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
            // Starts phone output for the current control targets and records the chosen targets
            // and broadcast flag in the phone-output states. It is rebuilt only when bleController
            // changes.
            val beginPhoneOutput = composer.cache(composer.changedInstance(bleController)) {
                { belnefenAppBeginPhoneOutput(controlTargets, bleController, phoneOutputTargetsState, braceletBroadcastModeEnabledState, phoneOutputBroadcastState) }
            }
            composer.endReplaceGroup()

            composer.startReplaceGroup(-1774736381)
            sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
            // Saves a background asset as the avatar for one device address. The store instance is
            // the only cache key.
            val storeDeviceAvatar = composer.cache(composer.changedInstance(deviceLocalStore)) {
                { address: String, asset: HomeBackgroundAsset ->
                    deviceLocalStore.avatar(address, asset)
                }
            }
            composer.endReplaceGroup()

            composer.startReplaceGroup(-1774730938)
            sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
            val consumeStructureRequest = composer.cache(false) {
                { structureRequestedState.value = false }
            }
            composer.endReplaceGroup()

            composer.startReplaceGroup(-1774728768)
            sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
            // Runs an account request string through the auth and account repositories. The
            // handler is passed along, so follow-up work can be posted to it. Any change of
            // context, repository or handler instance rebuilds the callback.
            val requestAccountAction = composer.cache(composer.changedInstance(context) or composer.changedInstance(authRepository) or composer.changedInstance(accountRepository) or composer.changedInstance(mainHandler)) {
                { request: String -> belnefenAppRequestAccountAction(context, authRepository, mainHandler, accountRepository, request) }
            }
            composer.endReplaceGroup()

            composer.startReplaceGroup(-1774678619)
            sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
            // Created once. It stores the timer deadline, or null for no deadline, which
            // AccessLightHome receives back as lightTimerDeadlineState.value.
            val updateLightTimerDeadline = composer.cache(false) {
                { deadline: Long? -> lightTimerDeadlineState.value = deadline }
            }
            composer.endReplaceGroup()

            composer.startReplaceGroup(-1774676917)
            sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
            // lightTimerPowerAction is used as a single mutable slot shared with
            // lightTimerTurnOff. Registering an action here makes every later turn-off call use
            // it, and registering null restores the default TurnOff command.
            val registerLightTimerPowerAction = composer.cache(composer.changedInstance(lightTimerPowerAction)) {
                { action: (() -> Boolean)? -> lightTimerPowerAction[0] = action }
            }
            composer.endReplaceGroup()

            composer.startReplaceGroup(-1774675124)
            sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
            // Called when the light timer expires. Slot 0 is read at call time, not when the
            // lambda is built, so an action registered after creation still takes effect. Unlike
            // sendLightCommand, it does not check isBleReadyState first.
            val lightTimerTurnOff = composer.cache(composer.changedInstance(lightTimerPowerAction) or composer.changedInstance(phoneEffectState) or composer.changed(currentThemeScheme) or composer.changedInstance(runtimeTheme) or composer.changedInstance(bleController) or composer.changedInstance(controlColorState) or composer.changedInstance(braceletBroadcastController) or composer.changedInstance(phoneEffectScope)) {
                {
                    // A registered power action replaces the default turn-off command.
                    val powerAction = lightTimerPowerAction[0]
                    if (powerAction != null) {
                        // When a power action is registered, its result becomes the callback's
                        // result and no TurnOff command is sent.
                        powerAction()
                    } else {
                        // Sends TurnOff to the current control targets through the same routine
                        // that sendLightCommand uses, so phone output, bracelet broadcast and the
                        // status strings are updated the same way.
                        belnefenAppSendLightCommandToControlTargets(phoneEffectState, controlTargets, currentThemeScheme, runtimeTheme, phoneEffectScope, braceletBroadcastModeEnabledState, phoneEffectJobState, bleController, phoneOutputTargetsState, phoneOutputBroadcastState, braceletBroadcastController, controlColorState, lightControlStatusState, lastLightWriteStatusState, LightCommand.TurnOff)
                    }
                }
            }
            composer.endReplaceGroup()

            composer.startReplaceGroup(-1774685211)
            sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
            // Created once. It only replaces the timer status text shown by the screen.
            val updateLightTimerStatus = composer.cache(false) {
                { status: String -> lightTimerStatusState.value = status }
            }
            composer.endReplaceGroup()

            composer.startReplaceGroup(-1774683116)
            sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
            // Stores the scheduled turn-off Runnable. A non-null runnable leaves the deadline as
            // it is. Passing null clears the pending turn-off and also resets the deadline to
            // null, so the screen never shows a deadline without a scheduled turn-off.
            val updatePendingLightTurnOff = composer.cache(false) {
                { runnable: Runnable? ->
                    pendingLightTurnOffRunnableState.value = runnable
                    if (runnable == null) {
                        lightTimerDeadlineState.value = null
                    }
                }
            }
            composer.endReplaceGroup()

            composer.startReplaceGroup(-1774670609)
            sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
            // Rebuilt whenever any listed state holder or service instance changes. The holders
            // themselves are passed through, so their current values are read when back is
            // pressed, not when the lambda is built.
            val navigateBack = composer.cache(composer.changed(currentScreenState) or composer.changed(selectedTabState) or composer.changedInstance(context) or composer.changed(partyRealtimeViewState) or composer.changedInstance(partyRealtime) or composer.changedInstance(partyLightFollowCoordinator) or composer.changed(profileReturnScreenState) or composer.changed(feedbackReturnScreenState) or composer.changed(feedbackInitialCategoryState) or composer.changed(feedbackInitialDescriptionState) or composer.changedInstance(authRepository) or composer.changed(deviceReturnScreenState) or composer.changed(deviceSwitchReturnScreenState)) {
                {
                    // All back-navigation decisions live in belnefenAppNavigateBackInApp. This
                    // includes party follow and control status, pending login or party join, and
                    // the various return screens. This lambda only forwards the captured holders.
                    belnefenAppNavigateBackInApp(context, authRepository, currentScreenState, selectedTabState, tutorialReturnScreenState, partyRealtimeViewState, partyRealtime, partyLightFollowCoordinator, partyFollowStatusState, partyControlStatusState, selectedPartyRoomState, profileReturnScreenState, connectionSelfCheckReturnScreenState, suppressNextMyDevicesBackState, feedbackReturnScreenState, feedbackInitialCategoryState, feedbackInitialDescriptionState, privacyReturnScreenState, privacyResumeDocumentTitleState, tutorialFavoritesReturnScreenState, pendingLoginReturnState, pendingPartyJoinRoomState, loginActionStatusState, accountManagementReturnScreenState, partyLeaveChoicesState, deviceReturnScreenState, deviceSwitchReturnScreenState)
                }
            }
            composer.endReplaceGroup()

            composer.startReplaceGroup(-1774667848)
            sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
            // Opening the device switch first records LightControl as the return screen and then
            // changes the current screen. This order means the return target is already set when
            // the switch screen reads it.
            val openDeviceSwitch = composer.cache(composer.changed(deviceSwitchReturnScreenState) or composer.changed(currentScreenState)) {
                {
                    deviceSwitchReturnScreenState.value = AppScreen.LightControl
                    currentScreenState.value = AppScreen.DeviceSwitch
                }
            }
            composer.endReplaceGroup()

            composer.startReplaceGroup(-1774660650)
            sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
            // Delegates to openLightstickProfile. It is rebuilt when the profile address, profile
            // return screen or current screen holder changes.
            val openProfile = composer.cache(composer.changed(profileDeviceAddressState) or composer.changed(profileReturnScreenState) or composer.changed(currentScreenState)) {
                { openLightstickProfile(controlTargets, activeDeviceAddressState, profileDeviceAddressState, profileReturnScreenState, currentScreenState) }
            }
            composer.endReplaceGroup()

            composer.startReplaceGroup(-1774649835)
            sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
            // Same pattern as openDeviceSwitch. The return screen is set to LightControl before
            // the current screen becomes DeviceLightSync.
            val openDeviceLightSync = composer.cache(composer.changed(deviceReturnScreenState) or composer.changed(currentScreenState)) {
                {
                    deviceReturnScreenState.value = AppScreen.LightControl
                    currentScreenState.value = AppScreen.DeviceLightSync
                }
            }
            composer.endReplaceGroup()

            composer.startReplaceGroup(-1774643204)
            sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
            // Only switches the current screen. No return screen is recorded for seat binding
            // here.
            val openConcertSeatBinding = composer.cache(composer.changed(currentScreenState)) {
                { currentScreenState.value = AppScreen.ConcertSeatBinding }
            }
            composer.endReplaceGroup()

            composer.startReplaceGroup(-1774640408)
            sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
            // Opens the party list through a protected path that receives the auth session and
            // pendingLoginReturnState. This lets the helper route through login and remember where
            // to return.
            val openPartyList = composer.cache(composer.changed(selectedTabState) or composer.changed(currentScreenState) or composer.changedInstance(authRepository) or composer.changedInstance(partyRepository) or composer.changedInstance(mainHandler)) {
                {
                    // partyListGenerationState is passed in so the helper can tell newer room-list
                    // loads from older ones. Quota, rooms and status are written back through the
                    // passed holders.
                    belnefenAppOpenPartyListProtected(authSessionState, selectedTabState, authRepository, partyRepository, partyRoomsStatusState, currentScreenState, partyListGenerationState, mainHandler, partyQuotaState, partyRoomsState, pendingLoginReturnState)
                }
            }
            composer.endReplaceGroup()

            composer.startReplaceGroup(-1774637754)
            sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
            // Sets ConnectionSelfCheck as the current screen after storing LightControl as the
            // screen to return to.
            val openConnectionSelfCheck = composer.cache(composer.changed(currentScreenState)) {
                {
                    connectionSelfCheckReturnScreenState.value = AppScreen.LightControl
                    currentScreenState.value = AppScreen.ConnectionSelfCheck
                }
            }
            composer.endReplaceGroup()

            composer.startReplaceGroup(-1774621914)
            sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
            // Takes a color, an optional effect preset and a brightness. It passes the runtime
            // permissions and launcher along, so the helper can ask for permissions before
            // broadcasting. The phone effect job and broadcast mode state are handed over so the
            // helper can update them.
            val requestBraceletBroadcast = composer.cache(composer.changedInstance(phoneEffectState) or composer.changedInstance(braceletBroadcastController) or composer.changedInstance(runtimePermissions) or composer.changedInstance(permissionLauncher)) {
                { color: LightRgbColor, effect: LightEffectPreset?, brightness: Int ->
                    belnefenAppRequestBraceletBroadcast(phoneEffectState, braceletBroadcastController, runtimePermissions, permissionLauncher, phoneEffectJobState, braceletBroadcastModeEnabledState, braceletBroadcastStatusState, color, effect, brightness)
                }
            }
            composer.endReplaceGroup()

            composer.startReplaceGroup(-1774619592)
            sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
            // Replaces the broadcast status text with the controller's current self-check summary.
            // Nothing else is changed.
            val refreshBraceletSelfCheck = composer.cache(composer.changedInstance(braceletBroadcastController)) {
                { braceletBroadcastStatusState.value = braceletBroadcastController.selfCheckSummary() }
            }
            composer.endReplaceGroup()

            composer.startReplaceGroup(-1774615562)
            sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
            // Starts a solid-color bracelet broadcast through startBraceletBroadcast. The Boolean
            // it returns tells the caller whether the controller accepted the start.
            val startBraceletColor = composer.cache(composer.changedInstance(braceletBroadcastController)) {
                { color: LightRgbColor ->
                    startBraceletBroadcast(braceletBroadcastController, braceletBroadcastStatusState, braceletBroadcastModeEnabledState, color)
                }
            }
            composer.endReplaceGroup()

            composer.startReplaceGroup(-1774606683)
            sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
            // Stops the bracelet broadcast and clears broadcast mode through
            // stopBraceletBroadcast. The controller instance is the only cache key.
            val stopBracelet = composer.cache(composer.changedInstance(braceletBroadcastController)) {
                { stopBraceletBroadcast(braceletBroadcastController, braceletBroadcastModeEnabledState, braceletBroadcastStatusState) }
            }
            composer.endReplaceGroup()

            composer.startReplaceGroup(-1774598251)
            sourceInformation(composer, "CC(remember):MainActivity.kt#9igjgp")
            // Generic light-command entry for the screen. It has the same cache keys as
            // lightTimerTurnOff, except lightTimerPowerAction, which it never reads.
            val sendLightCommand = composer.cache(composer.changedInstance(phoneEffectState) or composer.changed(currentThemeScheme) or composer.changedInstance(runtimeTheme) or composer.changedInstance(bleController) or composer.changedInstance(controlColorState) or composer.changedInstance(braceletBroadcastController) or composer.changedInstance(phoneEffectScope)) {
                { command: LightCommand ->
                    if (!isBleReadyState.value && !braceletBroadcastModeEnabledState.value) {
                        // With no ready BLE link and broadcast mode off, no target can receive the
                        // command. Only the status text is set, and false is returned.
                        lightControlStatusState.value = "\u8bf7\u5148\u8fde\u63a5\u771f\u5b9e\u8bbe\u5907"
                        false
                    } else {
                        // Either a ready BLE connection or an enabled bracelet broadcast mode is
                        // enough to reach this branch. For example, broadcast mode on with BLE not
                        // ready still sends.
                        belnefenAppSendLightCommandToControlTargets(phoneEffectState, controlTargets, currentThemeScheme, runtimeTheme, phoneEffectScope, braceletBroadcastModeEnabledState, phoneEffectJobState, bleController, phoneOutputTargetsState, phoneOutputBroadcastState, braceletBroadcastController, controlColorState, lightControlStatusState, lastLightWriteStatusState, command)
                    }
                }
            }
            composer.endReplaceGroup()

            // Passes current state values together with the cached callbacks. The logged-in flag
            // is true only when a session is logged in and its masked phone equals the given
            // literal. Broadcast mode is reported as enabled when the mode flag is set or
            // reviewScreen equals the broadcast review layout name.
            AccessLightHome(
                controlColorState, activeAddress, startScan, selectedA3Ui, multiControlCandidates, selectControlTarget, beginPhoneOutput, protocolEffects,
                displayedDeviceRecord, storeDeviceAvatar, structureReadRequested, consumeStructureRequest, requestAccountAction,
                protocolStructureSession, groupedYdpStructureSession, blePermissionStatusState.value, notificationPermissionStatusState.value,
                bleScanStatusState.value, discoveredDeviceNameState.value, activeDeviceNameState.value, isBleReadyState.value, controlTargets,
                lightControlStatusState.value, bleWriteRevisionState.longValue, deviceProtocolStatusState.value, reviewScreen,
                authSessionState.value.isLoggedIn && authSessionState.value.phoneMasked == "100****0000", themeAccentColor,
                lightTimerStatusState.value, pendingLightTurnOffRunnableState.value, lightTimerDeadlineState.value, updateLightTimerDeadline,
                registerLightTimerPowerAction, lightTimerTurnOff, updateLightTimerStatus, updatePendingLightTurnOff, mainHandler, navigateBack,
                openDeviceSwitch, openProfile, openDeviceLightSync, openConcertSeatBinding, openPartyList, openConnectionSelfCheck,
                refreshDeviceProtocol, braceletBroadcastStatusState.value,
                braceletBroadcastModeEnabledState.value || reviewScreen == "light_review_broadcast_enabled_layout",
                requestBraceletBroadcast, refreshBraceletSelfCheck, startBraceletColor, stopBracelet, sendLightCommand,
                composer, LightControlColorState.`$stable` or (A3UiControl.`$stable` shl 9), (YdpSession.`$stable` shl 9) or 48 or (YdpSession.`$stable` shl 12), 48, 221232, 0, 0, 0, 0,
            )
            // Closes the trace section opened at traceEventStart, and only when tracing is active.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

    // Picks the device whose profile should be shown and navigates to the lightstick profile
    // screen, with LightControl as the return target.
    private fun openLightstickProfile(
        controlTargets: SnapshotStateList<DeviceControlTarget>,
        activeDeviceAddressState: MutableState<String?>,
        profileDeviceAddressState: MutableState<String?>,
        profileReturnScreenState: MutableState<AppScreen>,
        currentScreenState: MutableState<AppScreen>,
    ): Unit {
        // The active device wins. Otherwise the first selected control target is used. With no
        // active device and no selected target, the profile address becomes null. For example,
        // active null and targets [A unselected, B selected] give B.
        profileDeviceAddressState.value = activeDeviceAddressState.value ?: controlTargets.firstOrNull { it.selected }?.address
        // The return screen is set before the current screen changes, so the profile screen
        // already knows where to go back to when it appears.
        profileReturnScreenState.value = AppScreen.LightControl
        currentScreenState.value = AppScreen.LightstickProfile
        return Unit
    }

    // Requests a solid-color broadcast from the bracelet controller and reports whether the
    // controller accepted it.
    private fun startBraceletBroadcast(
        braceletBroadcastController: NativeBraceletBroadcastController,
        braceletBroadcastStatusState: MutableState<String>,
        braceletBroadcastModeEnabledState: MutableState<Boolean>,
        color: LightRgbColor,
    ): Boolean {
        // The status shows the request as in progress before the controller call, so the text is
        // already updated if the call takes time.
        braceletBroadcastStatusState.value = "\u6b63\u5728\u63d0\u4ea4 BLE \u5e7f\u64ad\u542f\u52a8\u8bf7\u6c42..."
        val started = braceletBroadcastController.startColor(color)
        // Broadcast mode is switched on only after a successful start. When startColor returns
        // false, the mode flag keeps its previous value.
        if (started) {
            braceletBroadcastModeEnabledState.value = true
        }
        // The caller gets the controller's result unchanged. This lets the screen react to a
        // refused start.
        return started
    }

    // Turns bracelet broadcast off in app state and in the controller, then sets the closed status
    // text.
    private fun stopBraceletBroadcast(
        braceletBroadcastController: NativeBraceletBroadcastController,
        braceletBroadcastModeEnabledState: MutableState<Boolean>,
        braceletBroadcastStatusState: MutableState<String>,
    ): Unit {
        // The mode flag is cleared before the controller stops. sendLightCommand reads this flag,
        // so from this point it no longer treats broadcast mode as a reason to send.
        braceletBroadcastModeEnabledState.value = false
        // The controller is stopped after the flag is cleared and before the status text is set.
        braceletBroadcastController.stop()
        // The closed message is written last and replaces any earlier broadcast status text.
        braceletBroadcastStatusState.value = "\u5e7f\u64ad\u63a7\u5236\u5df2\u5173\u95ed"
        return Unit
    }
}
