package com.belnefen.lightcontrol

import android.Manifest
import android.content.Context
import android.os.Handler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.belnefen.lightcontrol.auth.AuthSessionSnapshot
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.ble.BlePermissionChecker
import com.belnefen.lightcontrol.ble.BraceletBroadcastListener
import com.belnefen.lightcontrol.ble.LightBleDevice
import com.belnefen.lightcontrol.ble.NativeBraceletBroadcastController
import com.belnefen.lightcontrol.ble.NativeLightBleController
import com.belnefen.lightcontrol.data.party.PartyRepository
import com.belnefen.lightcontrol.devices.DeviceLocalStore
import com.belnefen.lightcontrol.devices.LightControlColorState
import com.belnefen.lightcontrol.devices.displayedDevice
import com.belnefen.lightcontrol.network.BelnefenApiClient
import com.belnefen.lightcontrol.permissions.NotificationPermissionChecker
import com.belnefen.lightcontrol.protocol.AdvancedProtocolStore
import com.belnefen.lightcontrol.protocol.LightProtocolCatalog
import com.belnefen.lightcontrol.protocol.PhoneLightEffectState
import kotlinx.coroutines.Job

/** The states BelnefenApp holds for light control: the lights found and connected, and the outputs. */
internal class LightStates(context: Context) {
    val controlColorState = LightControlColorState()
    val deviceLocalStore = DeviceLocalStore(context)
    val controlTargets = mutableStateListOf<DeviceControlTarget>()
    val discoveredDevices = mutableStateListOf<LightBleDevice>()
    val connectingDeviceAddresses = mutableStateListOf<String>()
    val readyA3Sessions = mutableStateMapOf<String, Long>()
    val a3ConnectionGeneration = mutableLongStateOf(0L)
    val activeDeviceAddress = mutableStateOf<String?>(null)
    val activeDeviceName = mutableStateOf<String?>(null)
    val discoveredDeviceName = mutableStateOf("")
    val isBleReady = mutableStateOf(false)
    val bleScanStatus = mutableStateOf("")
    val lightControlStatus = mutableStateOf("")
    val lastLightWriteStatus = mutableStateOf("")
    val bleWriteRevision = mutableLongStateOf(0L)
    val deviceProtocolStatus = mutableStateOf("")
    val blePermissionStatus = mutableStateOf(BlePermissionChecker.status(context))
    val notificationPermissionStatus = mutableStateOf(NotificationPermissionChecker.status(context))
    val phoneEffectState = PhoneLightEffectState()
    val phoneEffectJob = mutableStateOf<Job?>(null)
    val phoneOutputTargets = mutableStateOf<Set<String>>(emptySet())
    val phoneOutputBroadcast = mutableStateOf(false)
    val braceletBroadcastModeEnabled = mutableStateOf(false)
    val braceletBroadcastStatus = mutableStateOf("")
    val braceletBroadcastController = NativeBraceletBroadcastController(context, object : BraceletBroadcastListener {
        override fun onBroadcastStatus(message: String) { braceletBroadcastStatus.value = message }
    })
    val lightTimerStatus = mutableStateOf("")
    val pendingLightTurnOffRunnable = mutableStateOf<Runnable?>(null)
    val lightTimerDeadline = mutableStateOf<Long?>(null)
    val lightTimerPowerAction = arrayOfNulls<(() -> Boolean)?>(1)
    val advancedProtocolCatalog = mutableStateOf<LightProtocolCatalog?>(AdvancedProtocolStore(context).load())
    val deviceSwitchReturnScreen = mutableStateOf(AppScreen.LightControl)
    val deviceReturnScreen = mutableStateOf(AppScreen.LightControl)
    val profileReturnScreen = mutableStateOf(AppScreen.LightControl)
    val profileDeviceAddress = mutableStateOf<String?>(null)
    val connectionSelfCheckReturnScreen = mutableStateOf(AppScreen.LightControl)
    val partyListGeneration = mutableIntStateOf(0)
}

/** The light-control screen as the root shows it, on the root's states and controllers. */
@Composable
internal fun LightControlContent(
    light: LightStates,
    reviewScreen: String,
    bleController: NativeLightBleController,
    apiClient: BelnefenApiClient,
    authRepository: DefaultAuthRepository,
    authSession: MutableState<AuthSessionSnapshot>,
    party: PartyRoot,
    pendingLoginReturn: MutableState<AppScreen>,
    cachedProtocolCatalog: MutableState<LightProtocolCatalog>,
    runtimeTheme: BelnefenRuntimeTheme,
    mainHandler: Handler,
    selectedTab: MutableIntState,
    currentScreen: MutableState<AppScreen>,
) {
    val context = LocalContext.current
    val a3States = bleController.getA3States().collectAsState()
    val a3Details = bleController.getA3Details().collectAsState()
    val records = light.deviceLocalStore.records.collectAsState()
    val partyRepository = remember { PartyRepository(apiClient) }
    val phoneEffectScope = rememberCoroutineScope()
    val runtimePermissions = remember {
        arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE)
    }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        light.blePermissionStatus.value = BlePermissionChecker.status(context)
    }
    val selectedA3Ui = a3Ui(
        light.controlTargets, light.readyA3Sessions, light.discoveredDevices, light.braceletBroadcastModeEnabled, a3States, a3Details,
        bleController, light.lightControlStatus, light.activeDeviceAddress.value,
    )
    BelnefenAppLambda174(
        reviewScreen, light.controlColorState, bleController, selectedA3Ui, a3States, a3Details,
        displayedDevice(records.value, light.activeDeviceAddress.value), light.deviceLocalStore, light.controlTargets, 0xFF8B5CF6,
        light.lightTimerPowerAction, light.phoneEffectState, MaterialTheme.colorScheme, runtimeTheme, light.braceletBroadcastController,
        phoneEffectScope, mainHandler, selectedTab, currentScreen, light.deviceSwitchReturnScreen, light.profileDeviceAddress,
        light.profileReturnScreen, light.deviceReturnScreen, authRepository, partyRepository,
        { bleController.installEffectiveProfiles(cachedProtocolCatalog.value.protocols.mapNotNull { it.profile }) },
        runtimePermissions, permissionLauncher, light.activeDeviceAddress, light.connectingDeviceAddresses, light.discoveredDevices,
        light.braceletBroadcastModeEnabled, cachedProtocolCatalog, light.advancedProtocolCatalog, light.blePermissionStatus,
        light.notificationPermissionStatus, light.bleScanStatus, light.discoveredDeviceName, light.activeDeviceName, light.isBleReady,
        light.lightControlStatus, light.deviceProtocolStatus, light.lightTimerStatus, light.pendingLightTurnOffRunnable,
        light.lightTimerDeadline, light.braceletBroadcastStatus, light.readyA3Sessions, light.phoneOutputTargets,
        light.phoneOutputBroadcast, light.phoneEffectJob, light.lastLightWriteStatus, authSession, party.roomsStatus,
        light.partyListGeneration, party.quota, party.rooms, pendingLoginReturn, light.connectionSelfCheckReturnScreen,
    )()
}
