/*
 * Builds the light-control home screen by handing LightHome values read from shared Compose state,
 * plus callbacks that write back into that same state or call the BLE and broadcast controllers.
 * When the class is invoked inside composition, it collects the YDP state map from the BLE
 * controller and derives structure sessions from the selected control targets. It then binds each
 * user action to a helper: sending light commands, timer power-off, bracelet broadcast start and
 * stop, and navigation. Every navigation callback that records a return screen writes it before
 * switching the current screen, so the next screen can route back to LightControl. The broadcast
 * helpers keep the broadcast-mode flag and status text in step with the controller.
 */
package com.belnefen.lightcontrol

import android.os.Handler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.belnefen.lightcontrol.auth.AuthSessionSnapshot
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.ble.BlePermissionStatus
import com.belnefen.lightcontrol.ble.LightBleDevice
import com.belnefen.lightcontrol.ble.NativeBraceletBroadcastController
import com.belnefen.lightcontrol.ble.NativeLightBleController
import com.belnefen.lightcontrol.data.party.PartyQuota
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class BelnefenAppLambda174(
    private val reviewScreen: String,
    private val controlColorState: LightControlColorState,
    private val bleController: NativeLightBleController,
    private val selectedA3Ui: A3UiControl?,
    private val a3States: State<Map<String, A3Status>>,
    private val a3Details: State<Map<String, A3DeviceDetails>>,
    private val displayedDeviceRecord: RememberedDevice?,
    private val deviceLocalStore: DeviceLocalStore,
    private val controlTargets: SnapshotStateList<DeviceControlTarget>,
    private val themeAccentColor: Long,
    private val lightTimerPowerAction: Array<(() -> Boolean)?>,
    private val phoneEffectState: PhoneLightEffectState,
    private val currentThemeScheme: ColorScheme,
    private val runtimeTheme: BelnefenRuntimeTheme,
    private val braceletBroadcastController: NativeBraceletBroadcastController,
    private val phoneEffectScope: CoroutineScope,
    private val mainHandler: Handler,
    private val selectedTabDelegate: MutableIntState,
    private val currentScreenDelegate: MutableState<AppScreen>,
    private val deviceSwitchReturnScreenDelegate: MutableState<AppScreen>,
    private val profileDeviceAddressDelegate: MutableState<String?>,
    private val profileReturnScreenDelegate: MutableState<AppScreen>,
    private val deviceReturnScreenDelegate: MutableState<AppScreen>,
    private val authRepository: DefaultAuthRepository,
    private val partyRepository: PartyRepository,
    private val refreshDeviceProtocol: () -> Unit,
    private val runtimePermissions: Array<String>,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val activeDeviceAddressDelegate: MutableState<String?>,
    private val connectingDeviceAddresses: SnapshotStateList<String>,
    private val discoveredDevices: SnapshotStateList<LightBleDevice>,
    private val braceletBroadcastModeEnabledDelegate: MutableState<Boolean>,
    private val cachedProtocolCatalogDelegate: MutableState<LightProtocolCatalog>,
    private val advancedProtocolCatalogDelegate: MutableState<LightProtocolCatalog>,
    private val blePermissionStatusDelegate: MutableState<BlePermissionStatus>,
    private val notificationPermissionStatusDelegate: MutableState<NotificationPermissionStatus>,
    private val bleScanStatusDelegate: MutableState<String>,
    private val discoveredDeviceNameDelegate: MutableState<String>,
    private val activeDeviceNameDelegate: MutableState<String>,
    private val isBleReadyDelegate: MutableState<Boolean>,
    private val lightControlStatusDelegate: MutableState<String>,
    private val deviceProtocolStatusDelegate: MutableState<String>,
    private val lightTimerStatusDelegate: MutableState<String>,
    private val pendingLightTurnOffRunnableDelegate: MutableState<Runnable?>,
    private val lightTimerDeadlineDelegate: MutableState<Long?>,
    private val braceletBroadcastStatusDelegate: MutableState<String>,
    private val readyA3Sessions: SnapshotStateMap<String, Long>,
    private val phoneOutputTargetsDelegate: MutableState<Set<String>>,
    private val phoneOutputBroadcastDelegate: MutableState<Boolean>,
    private val phoneEffectJobDelegate: MutableState<Job?>,
    private val lastLightWriteStatusDelegate: MutableState<String>,
    private val authSessionDelegate: MutableState<AuthSessionSnapshot>,
    private val partyRoomsStatusDelegate: MutableState<String>,
    private val partyListGenerationDelegate: MutableIntState,
    private val partyQuotaDelegate: MutableState<PartyQuota>,
    private val partyRoomsDelegate: MutableState<List<PartyRoomSummary>>,
    private val pendingLoginReturnDelegate: MutableState<AppScreen>,
    private val connectionSelfCheckReturnScreenDelegate: MutableState<AppScreen>,
) {
    // Must run inside composition because it calls collectAsState. Reading the delegates here
    // subscribes this scope to them, so a change to any of them recomputes the sessions and all
    // values passed to LightHome.
    @Composable
    operator fun invoke() {
        // Delegates are read through their helpers during this composition. LightHome gets
        // snapshots of the values plus callbacks that write back into the same delegates.
        // lightTimerPowerAction is used as a one-slot holder: index 0 holds whichever power action
        // LightHome registers, and it is replaced on every registration. braceletBroadcastEnabled
        // also reads true when reviewScreen names the broadcast-enabled review layout, whatever
        // the real broadcast mode flag says.
        // A single selected target gets a structure session when its YDP state is known; selected
        // targets that are all YDP lights share the session of the active one, else the first.
        val ydpStates = bleController.getYdpStates().collectAsState().value
        // Keeps the order of controlTargets, so "the first" selected target in the grouped case
        // below means the earliest selected entry in that list.
        val selectedTargets = controlTargets.filter { it.selected }
        // singleOrNull yields null when zero or two or more targets are selected, so only a lone
        // selection can get this session. Example: selecting only address A gives ydpSession(A)
        // once A is a key in ydpStates, and null before its state arrives.
        val protocolStructureSession = selectedTargets.singleOrNull()?.address
            ?.takeIf { ydpStates.containsKey(it) }
            ?.let { bleController.ydpSession(it) }
        // The isNotEmpty check matters because all() is true for an empty list. Unlike the
        // single-target path, this one does not check ydpStates. Example: selected X and Y are
        // both "belnefen_ydp" and the active address is Y, so the session is for Y. If the active
        // address is Z, which is not selected, the session falls back to X. When a single YDP
        // target is selected, both sessions can be non-null at once.
        val groupedYdpStructureSession = selectedTargets.takeIf { it.isNotEmpty() && it.all { target -> target.protocolKey == "belnefen_ydp" } }
            ?.let { targets -> bleController.ydpSession((targets.firstOrNull { it.address == activeDeviceAddressDelegate.value } ?: targets.first()).address) }
        // The values passed here are snapshots taken at this composition. The lambdas capture the
        // delegates themselves, so a callback run later, such as onSendLightCommand checking
        // readiness, reads the state current at call time rather than these snapshots.
        LightHome(
            protocolStructureSession = protocolStructureSession,
            groupedYdpStructureSession = groupedYdpStructureSession,
            selectedTab = controlColorState,
            a3Option = readActiveDeviceAddress(activeDeviceAddressDelegate),
            onRefreshA3 = {
                refreshA3Targets(
                    controlTargets = controlTargets,
                    bleController = bleController,
                )
            },
            a3Targets = selectedA3Ui,
            onTurnOnA3Targets = TurnOnA3TargetsAction(controlTargets, bleController),
            selectedA3Addresses = multiControlCandidates(
                controlTargets = controlTargets,
                connectingDeviceAddresses = connectingDeviceAddresses,
                discoveredDevices = discoveredDevices,
                braceletBroadcastModeEnabledDelegate = braceletBroadcastModeEnabledDelegate,
            ),
            onToggleSelectedA3Target = { address ->
                `BelnefenApp$selectMultiControlTarget`(
                    readyA3Sessions = readyA3Sessions,
                    controlTargets = controlTargets,
                    connectingDeviceAddresses = connectingDeviceAddresses,
                    discoveredDevices = discoveredDevices,
                    braceletBroadcastModeEnabledDelegate = braceletBroadcastModeEnabledDelegate,
                    activeDeviceAddressDelegate = activeDeviceAddressDelegate,
                    activeDeviceNameDelegate = activeDeviceNameDelegate,
                    a3StatesDelegate = a3States,
                    a3DetailsDelegate = a3Details,
                    bleController = bleController,
                    lightControlStatusDelegate = lightControlStatusDelegate,
                    address = address,
                )
            },
            onStartPhoneOutput = {
                beginPhoneOutput(
                    controlTargets = controlTargets,
                    bleController = bleController,
                    phoneOutputTargets = phoneOutputTargetsDelegate,
                    braceletBroadcastModeEnabled = braceletBroadcastModeEnabledDelegate,
                    phoneOutputBroadcast = phoneOutputBroadcastDelegate,
                )
            },
            protocolOptions = protocolDisplayEffects(
                publicCatalog = readCachedProtocolCatalog(cachedProtocolCatalogDelegate),
                advancedCatalog = readAdvancedProtocolCatalog(advancedProtocolCatalogDelegate),
            ),
            displayedDeviceRecord = displayedDeviceRecord,
            onUpdateDeviceAvatar = { address, backgroundAsset ->
                deviceLocalStore.avatar(address, backgroundAsset)
            },
            blePermissionStatus = readBlePermissionStatus(blePermissionStatusDelegate),
            notificationPermissionStatus =
                readNotificationPermissionStatus(notificationPermissionStatusDelegate),
            bleScanStatus = readBleScanStatus(bleScanStatusDelegate),
            discoveredDeviceName = readDiscoveredDeviceName(discoveredDeviceNameDelegate),
            connectedDeviceName = readActiveDeviceName(activeDeviceNameDelegate),
            isBleReady = readIsBleReady(isBleReadyDelegate),
            lightControlTargets = controlTargets,
            lightControlStatus = readLightControlStatus(lightControlStatusDelegate),
            deviceProtocolStatus = readDeviceProtocolStatus(deviceProtocolStatusDelegate),
            reviewScreen = reviewScreen,
            nativeStageEnabled = true,
            a3GlowArgb = themeAccentColor,
            lightTimerStatus = readLightTimerStatus(lightTimerStatusDelegate),
            pendingLightTurnOffRunnable =
                readPendingLightTurnOffRunnable(pendingLightTurnOffRunnableDelegate),
            lightTimerDeadlineMillis = readLightTimerDeadline(lightTimerDeadlineDelegate),
            onLightTimerDeadlineChange = { value ->
                writeLightTimerDeadline(lightTimerDeadlineDelegate, value)
            },
            onRegisterLightTimerPowerAction = { action ->
                lightTimerPowerAction[0] = action
            },
            onLightTimerPower = {
                // Without a registered action the timer turns the control targets off directly.
                val registeredAction = lightTimerPowerAction[0]
                if (registeredAction != null) {
                    // The if/else is the lambda's last expression, so its value is what LightHome
                    // gets back. That is either the registered action's Boolean or the result of
                    // the fallback send.
                    registeredAction()
                } else {
                    // This fallback sends TurnOff with the same arguments as onSendLightCommand
                    // but skips that callback's readiness check. A timer firing with no registered
                    // action therefore always attempts the write.
                    sendLightCommandToControlTargets(
                        phoneEffectState = phoneEffectState,
                        controlTargets = controlTargets,
                        colorScheme = currentThemeScheme,
                        runtimeTheme = runtimeTheme,
                        phoneEffectScope = phoneEffectScope,
                        braceletBroadcastModeEnabledDelegate = braceletBroadcastModeEnabledDelegate,
                        phoneEffectJobDelegate = phoneEffectJobDelegate,
                        bleController = bleController,
                        phoneOutputTargetsDelegate = phoneOutputTargetsDelegate,
                        phoneOutputBroadcastDelegate = phoneOutputBroadcastDelegate,
                        braceletBroadcastController = braceletBroadcastController,
                        lightControlColorStateDelegate = controlColorState,
                        lightControlStatusDelegate = lightControlStatusDelegate,
                        lastLightWriteStatusDelegate = lastLightWriteStatusDelegate,
                        command = LightCommand.TurnOff,
                    )
                }
            },
            onLightTimerStatusChange = { value ->
                writeLightTimerStatus(lightTimerStatusDelegate, value)
            },
            onPendingLightTurnOffChange = { runnable ->
                writePendingLightTurnOffRunnable(pendingLightTurnOffRunnableDelegate, runnable)
                if (runnable == null) {
                    // Clearing the pending runnable also clears the deadline, so no deadline
                    // outlives its scheduled turn-off. A non-null runnable leaves the deadline
                    // untouched; LightHome sets that separately through
                    // onLightTimerDeadlineChange.
                    writeLightTimerDeadline(lightTimerDeadlineDelegate, null)
                }
            },
            lightTimerHandler = mainHandler,
            onOpenMain = {
                setSelectedTab(selectedTabState = selectedTabDelegate, tabIndex = 0)
                setCurrentScreen(screenState = currentScreenDelegate, screen = AppScreen.Main)
            },
            onOpenDeviceSwitch = {
                setDeviceSwitchReturnScreen(
                    returnScreenState = deviceSwitchReturnScreenDelegate,
                    screen = AppScreen.LightControl,
                )
                setCurrentScreen(
                    screenState = currentScreenDelegate,
                    screen = AppScreen.DeviceSwitch,
                )
            },
            onOpenProfile = {
                openProfileFromLightControl(
                    controlTargets = controlTargets,
                    activeDeviceAddressDelegate = activeDeviceAddressDelegate,
                    profileDeviceAddressDelegate = profileDeviceAddressDelegate,
                    profileReturnScreenDelegate = profileReturnScreenDelegate,
                    currentScreenDelegate = currentScreenDelegate,
                )
            },
            onOpenDeviceLightSync = {
                setDeviceReturnScreen(
                    returnScreenState = deviceReturnScreenDelegate,
                    screen = AppScreen.LightControl,
                )
                setCurrentScreen(
                    screenState = currentScreenDelegate,
                    screen = AppScreen.DeviceLightSync,
                )
            },
            onOpenConcertSeatBinding = {
                setCurrentScreen(
                    screenState = currentScreenDelegate,
                    screen = AppScreen.ConcertSeatBinding,
                )
            },
            onOpenPartyList = {
                openPartyListProtected(
                    authSessionDelegate = authSessionDelegate,
                    selectedTabDelegate = selectedTabDelegate,
                    authRepository = authRepository,
                    partyRepository = partyRepository,
                    partyRoomsStatusDelegate = partyRoomsStatusDelegate,
                    currentScreenDelegate = currentScreenDelegate,
                    partyListGenerationDelegate = partyListGenerationDelegate,
                    mainHandler = mainHandler,
                    partyQuotaDelegate = partyQuotaDelegate,
                    partyRoomsDelegate = partyRoomsDelegate,
                    pendingLoginReturnDelegate = pendingLoginReturnDelegate,
                )
            },
            onOpenConnectionSelfCheck = {
                setConnectionSelfCheckReturnScreen(
                    returnScreenState = connectionSelfCheckReturnScreenDelegate,
                    screen = AppScreen.LightControl,
                )
                setCurrentScreen(
                    screenState = currentScreenDelegate,
                    screen = AppScreen.ConnectionSelfCheck,
                )
            },
            onRefreshProtocolRegions = refreshDeviceProtocol,
            braceletBroadcastStatus =
                readBraceletBroadcastStatus(braceletBroadcastStatusDelegate),
            braceletBroadcastEnabled =
                readBraceletBroadcastModeEnabled(braceletBroadcastModeEnabledDelegate) ||
                    reviewScreen == "light_review_broadcast_enabled_layout",
            onRequestBroadcastPermissions = { color, effect, brightness ->
                requestBraceletBroadcastStart(
                    phoneEffectState = phoneEffectState,
                    braceletBroadcastController = braceletBroadcastController,
                    runtimePermissions = runtimePermissions,
                    permissionLauncher = permissionLauncher,
                    phoneEffectJobDelegate = phoneEffectJobDelegate,
                    braceletBroadcastModeEnabledDelegate = braceletBroadcastModeEnabledDelegate,
                    braceletBroadcastStatusDelegate = braceletBroadcastStatusDelegate,
                    color = color,
                    effect = effect,
                    brightness = brightness,
                )
            },
            onCheckBroadcast = {
                val message = braceletBroadcastController.selfCheckSummary()
                writeBraceletBroadcastStatus(
                    statusDelegate = braceletBroadcastStatusDelegate,
                    status = message,
                )
            },
            onStartBroadcastOnly = { color ->
                val started = startBraceletBroadcast(
                    braceletBroadcastController = braceletBroadcastController,
                    braceletBroadcastStatusDelegate = braceletBroadcastStatusDelegate,
                    braceletBroadcastModeEnabledDelegate = braceletBroadcastModeEnabledDelegate,
                    color = color,
                )
                started
            },
            onStopBroadcastOnly = {
                phoneEffectJobDelegate.value?.cancel()
                phoneEffectJobDelegate.value = null
                phoneEffectState.stop()
                stopBraceletBroadcast(
                    braceletBroadcastController = braceletBroadcastController,
                    braceletBroadcastModeEnabledDelegate = braceletBroadcastModeEnabledDelegate,
                    braceletBroadcastStatusDelegate = braceletBroadcastStatusDelegate,
                )
            },
            onSendLightCommand = { command ->
                val canWriteBle =
                    readIsBleReady(isBleReadyDelegate) ||
                        readBraceletBroadcastModeEnabled(braceletBroadcastModeEnabledDelegate)
                val didWriteToBle = if (canWriteBle) {
                    // Either condition is enough. With isBleReady false but broadcast mode on, the
                    // command is still routed through sendLightCommandToControlTargets, and its
                    // Boolean becomes didWriteToBle.
                    sendLightCommandToControlTargets(
                        phoneEffectState = phoneEffectState,
                        controlTargets = controlTargets,
                        colorScheme = currentThemeScheme,
                        runtimeTheme = runtimeTheme,
                        phoneEffectScope = phoneEffectScope,
                        braceletBroadcastModeEnabledDelegate = braceletBroadcastModeEnabledDelegate,
                        phoneEffectJobDelegate = phoneEffectJobDelegate,
                        bleController = bleController,
                        phoneOutputTargetsDelegate = phoneOutputTargetsDelegate,
                        phoneOutputBroadcastDelegate = phoneOutputBroadcastDelegate,
                        braceletBroadcastController = braceletBroadcastController,
                        lightControlColorStateDelegate = controlColorState,
                        lightControlStatusDelegate = lightControlStatusDelegate,
                        lastLightWriteStatusDelegate = lastLightWriteStatusDelegate,
                        command = command,
                    )
                } else {
                    // Reached only when BLE is not ready and broadcast mode is off. The user sees
                    // this fixed status text, and no command is sent to any target or to the
                    // broadcast controller.
                    writeLightControlStatus(
                        statusDelegate = lightControlStatusDelegate,
                        status = "请先连接真实设备",
                    )
                    // Reports to LightHome that nothing was written, so the caller can tell a
                    // refused send apart from an attempted one.
                    false
                }
                didWriteToBle
            },
        )
    }

    // Chooses which device the profile screen shows, records LightControl as the screen to return
    // to, and then switches to the profile screen.
    private fun openProfileFromLightControl(
        controlTargets: SnapshotStateList<DeviceControlTarget>,
        activeDeviceAddressDelegate: MutableState<String?>,
        profileDeviceAddressDelegate: MutableState<String?>,
        profileReturnScreenDelegate: MutableState<AppScreen>,
        currentScreenDelegate: MutableState<AppScreen>,
    ) {
        // The active device wins over the selection. If neither exists, for example with no active
        // address and no selected targets, null is stored, and the profile screen is opened with
        // no device address.
        val profileAddress = readActiveDeviceAddress(activeDeviceAddressDelegate)
            ?: controlTargets.firstOrNull { it.selected }?.address
        // Writing the address before the screen change means the profile screen reads this address
        // on its first composition rather than a value left over from an earlier visit.
        setProfileDeviceAddress(
            profileDeviceAddressDelegate = profileDeviceAddressDelegate,
            address = profileAddress,
        )
        // The return screen is fixed to LightControl because this path is only wired from
        // LightHome's onOpenProfile.
        setProfileReturnScreen(
            returnScreenState = profileReturnScreenDelegate,
            screen = AppScreen.LightControl,
        )
        // This is the last write, after the address and return screen are in place; that matches
        // the order used by the other navigation callbacks in invoke.
        setCurrentScreen(
            screenState = currentScreenDelegate,
            screen = AppScreen.LightstickProfile,
        )
    }

    // Asks the controller to start broadcasting one color and returns whether it accepted.
    // onStartBroadcastOnly passes this Boolean straight back to LightHome. Unlike
    // onStopBroadcastOnly, the start path does not touch the phone effect job.
    private fun startBraceletBroadcast(
        braceletBroadcastController: NativeBraceletBroadcastController,
        braceletBroadcastStatusDelegate: MutableState<String>,
        braceletBroadcastModeEnabledDelegate: MutableState<Boolean>,
        color: LightRgbColor,
    ): Boolean {
        // The in-progress status is written before the controller call, so it is already in place
        // while startColor runs. This method writes no further status afterwards in either
        // outcome.
        writeBraceletBroadcastStatus(
            statusDelegate = braceletBroadcastStatusDelegate,
            status = "正在提交 BLE 广播启动请求...",
        )
        // Whether the start succeeded is decided only by the controller's return value; this
        // method adds no check of permissions or BLE readiness.
        val started = braceletBroadcastController.startColor(color)
        // The mode flag only ever changes to true here. A false result leaves the flag as it was,
        // so a failed start never turns on broadcast mode, and does not turn off a mode that was
        // already on.
        if (started) {
            // Setting the flag makes readBraceletBroadcastModeEnabled true. From then on
            // onSendLightCommand treats the app as able to write, even when no BLE device is
            // ready.
            writeBraceletBroadcastModeEnabled(braceletBroadcastModeEnabledDelegate, true)
        }
        // The same Boolean that set the flag is returned, so the caller and the flag agree on
        // success.
        return started
    }

    // Turns broadcast mode off unconditionally and tells the controller to stop.
    // onStopBroadcastOnly calls this only after cancelling the phone effect job and stopping
    // phoneEffectState. This runs the same way whether or not a broadcast was active.
    private fun stopBraceletBroadcast(
        braceletBroadcastController: NativeBraceletBroadcastController,
        braceletBroadcastModeEnabledDelegate: MutableState<Boolean>,
        braceletBroadcastStatusDelegate: MutableState<String>,
    ) {
        // The flag is cleared before controller.stop(), so any code reading the flag during or
        // after the stop already sees broadcast mode as off. onSendLightCommand then again
        // requires isBleReady to send.
        writeBraceletBroadcastModeEnabled(braceletBroadcastModeEnabledDelegate, false)
        // Called even when the flag was already false, so stopping twice reaches the controller
        // twice. Any effect of a repeated stop depends on the controller.
        braceletBroadcastController.stop()
        // The closing status is written last and overwrites any earlier broadcast status,
        // including the in-progress text from startBraceletBroadcast or a self-check summary from
        // onCheckBroadcast.
        writeBraceletBroadcastStatus(
            statusDelegate = braceletBroadcastStatusDelegate,
            status = "广播控制已关闭",
        )
    }
}
