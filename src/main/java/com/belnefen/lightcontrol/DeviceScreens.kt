/*
 * Keeps the device screens' shared state in DeviceStates and draws whichever device screen is
 * current from it. DeviceScreensContent reads the store's remembered records, the scan results and
 * the connected targets. From these it builds the rows for the device center, the switch panel,
 * light sync and the profile screen. Navigation works by writing a return screen and then
 * currentScreen, so the caller's back handling can use the saved screen. The developer-protocol,
 * history and history-removal dialogs are drawn after the screen, so they appear over it, and each
 * is driven only by its own state holder.
 */
package com.belnefen.lightcontrol

import android.content.Context
import android.os.Handler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belnefen.lightcontrol.auth.AuthSessionSnapshot
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.ble.BlePermissionStatus
import com.belnefen.lightcontrol.ble.LightBleDevice
import com.belnefen.lightcontrol.ble.NativeLightBleController
import com.belnefen.lightcontrol.data.account.AccountRepository
import com.belnefen.lightcontrol.devices.DeviceCenterCloudRow
import com.belnefen.lightcontrol.devices.DeviceCenterLocalRow
import com.belnefen.lightcontrol.devices.DeviceCenterScreen
import com.belnefen.lightcontrol.devices.DeviceHistoryDialog
import com.belnefen.lightcontrol.devices.DeviceHistoryRemoveConfirmation
import com.belnefen.lightcontrol.devices.DeviceLocalStore
import com.belnefen.lightcontrol.devices.DeviceProfileScreen
import com.belnefen.lightcontrol.devices.displayedDevice
import com.belnefen.lightcontrol.devices.LightSyncRow
import com.belnefen.lightcontrol.devices.LightSyncScreen
import com.belnefen.lightcontrol.devices.RememberedDevice
import com.belnefen.lightcontrol.devices.deviceIdentity
import com.belnefen.lightcontrol.devices.nearbyUnconnected
import com.belnefen.lightcontrol.transmitter.TxSession
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.belnefen.lightcontrol.data.protocol.ProtocolSyncRepository
import com.belnefen.lightcontrol.devices.AdvancedProtocolDialog
import com.belnefen.lightcontrol.protocol.AdvancedProtocolStore
import com.belnefen.lightcontrol.protocol.LightProtocolCatalog
import com.belnefen.lightcontrol.network.ApiResult

/**
 * The device screens' holders: this phone's remembered devices, what the scan found, the
 * connected control targets and the active one, and the screens' own navigation.
 */
internal class DeviceStates(context: Context) {
    /**
     * The remembered devices; its records flow is collected by DeviceScreensContent, so a remove
     * here updates every list and dialog that shows records.
     */
    val store = DeviceLocalStore(context)
    /**
     * What the scan has seen; connect checks this list to choose between connecting now and
     * scanning, and the profile screen takes the RSSI and a3Identity from it.
     */
    val discoveredDevices = mutableStateListOf<LightBleDevice>()
    /**
     * The connected devices; their selected flag is what light sync toggles. A record counts as
     * connected only while a target with its address is here.
     */
    val controlTargets = mutableStateListOf<DeviceControlTarget>()
    /**
     * Addresses with a connection pending; the device center marks these rows as updating, and
     * light sync shows only the first entry.
     */
    val connectingDeviceAddresses = mutableStateListOf<String>()
    /**
     * Used only as the fallback when profileAddress has no matching record: it is passed to
     * displayedDevice.
     */
    val activeDeviceAddress = mutableStateOf<String?>(null)
    /**
     * The switch panel treats any value starting with "扫描中" as searching, so only the text written
     * by connect and search turns that state on.
     */
    val bleScanStatus = mutableStateOf("未扫描")
    /**
     * Set by openProfile and cleared when the device is forgotten; while set, it takes precedence
     * over activeDeviceAddress in the profile screen.
     */
    val profileAddress = mutableStateOf<String?>(null)
    val historyOpen = mutableStateOf(false)
    /**
     * While non-null, the removal confirmation is drawn for this record; confirming and cancelling
     * both set it back to null.
     */
    val pendingHistoryRemoval = mutableStateOf<RememberedDevice?>(null)
    val protocolRefreshed = mutableStateOf(false)

    /** Connects a remembered or found device: at once when the scan has seen it, else a new scan looks for it. */
    fun connect(controller: NativeLightBleController, address: String) {
        // The match is on the exact address string. A false from controller.connect only sets the
        // status text; nothing retries. When the device has not been seen, the scan's start result
        // is reported and no connect call is made here.
        if (discoveredDevices.any { it.address == address }) {
            if (!controller.connect(address)) bleScanStatus.value = "无法连接，请重新搜索"
        } else {
            bleScanStatus.value = if (controller.startScan()) "扫描中…" else "扫描未启动"
        }
    }

    /**
     * Writes the same status texts as connect's scanning branch, so the panel's "扫描中" check works
     * the same way for both paths.
     */
    fun search(controller: NativeLightBleController) {
        bleScanStatus.value = if (controller.startScan()) "扫描中…" else "扫描未启动"
    }
}

/**
 * The device screens: my devices and device management (the device center), the device switch
 * panel with its history dialog, light sync, and a device's settings and profile.
 */
@Composable
internal fun DeviceScreensContent(
    screen: AppScreen,
    currentScreen: MutableState<AppScreen>,
    devices: DeviceStates,
    bleController: NativeLightBleController,
    transmitterSession: TxSession,
    transmitterReturnScreen: MutableState<AppScreen?>,
    account: AccountStates,
    authSession: MutableState<AuthSessionSnapshot>,
    authRepository: DefaultAuthRepository,
    accountRepository: AccountRepository,
    mainHandler: Handler,
    onRefreshProtocol: () -> Unit,
    profileReturnScreen: MutableState<AppScreen>,
    deviceReturnScreen: MutableState<AppScreen>,
    navigateBack: () -> Unit,
    startBleScan: () -> Unit,
    braceletBroadcastEnabled: Boolean,
    protocolSyncRepository: ProtocolSyncRepository,
    advancedProtocolCatalog: MutableState<LightProtocolCatalog>,
) {
    // Tied to this composition, so the cloud refresh and the advanced-protocol request are
    // cancelled if the device screens leave the composition.
    val scope = rememberCoroutineScope()
    // The developer protocols (a long press on 更新协议): a four-digit passcode fetches them from the server.
    val advancedOpen = remember { mutableStateOf(false) }
    // True while a passcode request is running. advancedMessage holds that request's error text;
    // openAdvancedProtocol clears it, so each opening of the dialog starts without an old error.
    val advancedBusy = remember { mutableStateOf(false) }
    val advancedMessage = remember { mutableStateOf("") }
    val context = LocalContext.current
    val openAdvancedProtocol = {
        advancedMessage.value = ""
        advancedOpen.value = true
    }
    // Collecting the records here recomposes every screen below whenever the store changes, for
    // example after onRemove or onForget.
    val records by devices.store.records.collectAsState()
    val transmitter by transmitterSession.snapshot.collectAsState()
    // The set holds deviceIdentity values, so a record's address must go through deviceIdentity
    // before the membership check, as the device center and light sync both do.
    val connected = devices.controlTargets.map { deviceIdentity(it.address) }.toSet()
    // Passed the scan results, the connected addresses and an address selector; its size is the
    // device center's nearby count.
    val nearby = nearbyUnconnected(devices.discoveredDevices, devices.controlTargets.map { it.address }) { it.address }
    val protocolStatus = account.protocolManifestStatusDelegate.value
    // The device panels look for nearby devices as they open.
    LaunchedEffect(screen) {
        // The effect runs again only when screen changes. The switch panel scans only if
        // permission is already granted; otherwise it asks for nothing here.
        if (screen == AppScreen.DeviceSwitch) {
            if (bleController.permissionStatus() == BlePermissionStatus.GRANTED) devices.search(bleController)
        }
        // Device management also reads the account's devices.
        if (screen == AppScreen.DeviceManagement) {
            // Each call gets a new holder filled with the current permission status. The scan
            // status and the account's cloud-device holders are handed over, so results land in
            // the same state the device center reads.
            refreshBleAndAccountDevices(
                bleController, screen, mutableStateOf(bleController.permissionStatus()), devices.bleScanStatus,
                account.accountCloudDeviceStatusDelegate, authRepository, authSession, account.accountCloudDeviceCountDelegate,
                account.accountCloudDevicesDelegate, accountRepository, mainHandler,
            )
        }
    }
    // Saving the current screen first lets the profile screen's back return to the panel that
    // opened it, whether that is the device center or the switch panel.
    fun openProfile(address: String) {
        devices.profileAddress.value = address
        profileReturnScreen.value = screen
        currentScreen.value = AppScreen.LightstickProfile
    }
    fun openLightSync() {
        deviceReturnScreen.value = screen
        currentScreen.value = AppScreen.DeviceLightSync
    }
    when (screen) {
        AppScreen.MyDevices, AppScreen.DeviceManagement -> {
            val cloud = account.accountCloudDevicesDelegate.value
            DeviceCenterScreen(
                title = if (screen == AppScreen.MyDevices) "我的设备" else "设备管理",
                isLoggedIn = authSession.value.isLoggedIn,
                cloudStatus = account.accountCloudDeviceStatusDelegate.value,
                cloud = cloud.map { DeviceCenterCloudRow(it.id, it.name, it.status, it.detail) },
                rows = records.map { record ->
                    val target = devices.controlTargets.firstOrNull { it.address == record.address }
                    // The status text checks connection before the pending state. A record that
                    // has a control target and is also in connectingDeviceAddresses therefore
                    // shows "已连接". "账号已绑定" appears when a cloud device's id equals the record's
                    // address.
                    DeviceCenterLocalRow(
                        record,
                        connected = deviceIdentity(record.address) in connected,
                        nearby = nearby.any { it.address == record.address },
                        selected = target?.selected == true,
                        updating = record.address in devices.connectingDeviceAddresses,
                        status = when {
                            target != null -> "已连接"
                            record.address in devices.connectingDeviceAddresses -> "连接中"
                            else -> "未连接"
                        },
                        account = if (cloud.any { it.id == record.address }) "账号已绑定" else "",
                    )
                },
                nearbyCount = nearby.size,
                protocolStatus = protocolStatus,
                scanStatus = devices.bleScanStatus.value,
                onBack = navigateBack,
                onSearch = startBleScan,
                onRefreshCloud = {
                    scope.launch {
                        // The refresh runs in the composition scope, so a tap after leaving the
                        // screen does nothing, and the refresh stops if the screen leaves.
                        refreshAccountCloudDevices(
                            authRepository, authSession, account.accountCloudDeviceStatusDelegate,
                            account.accountCloudDeviceCountDelegate, account.accountCloudDevicesDelegate, accountRepository, mainHandler,
                        )
                    }
                },
                onRefreshProtocol = onRefreshProtocol,
                onAdvancedProtocol = openAdvancedProtocol,
                onSync = ::openLightSync,
                onProfile = ::openProfile,
                onDisconnect = { bleController.disconnect(it) },
                onRemove = { devices.store.remove(it) },
                onReconnect = { devices.connect(bleController, it) },
            )
        }
        AppScreen.DeviceSwitch -> Column(
            Modifier.fillMaxSize().safeDrawingPadding().padding(top = 6.dp),
        ) {
            IosTopBar("切换设备", navigateBack)
            // blocked comes from the permission status at each recomposition. searching depends
            // only on the status text, so a failed start ("扫描未启动") shows as not searching.
            deviceSwitchScreenLambda1510(
                protocolStatus = protocolStatus,
                count = devices.controlTargets.size,
                scheme = MaterialTheme.colorScheme,
                onAdvancedProtocol = openAdvancedProtocol,
                onRefreshProtocol = onRefreshProtocol,
                onOpenLightSync = ::openLightSync,
                refreshed = devices.protocolRefreshed,
                controlTargets = devices.controlTargets,
                nearbyDevices = nearby,
                blocked = bleController.permissionStatus() != BlePermissionStatus.GRANTED,
                searching = devices.bleScanStatus.value.startsWith("扫描中"),
                onRequestPermissions = startBleScan,
                rememberedDevices = records,
                onOpenDeviceProfile = ::openProfile,
                onConnectDevice = { devices.connect(bleController, it.address) },
                onOpenHistory = { devices.historyOpen.value = true },
                pendingHistoryRemoval = devices.pendingHistoryRemoval,
            )
        }
        // The connected targets come first, each writable and keeping its selection. After them
        // come the remembered records that are not connected, never selected. For example, with
        // two targets and three records of which one is connected, there are four rows: two
        // writable and two history rows.
        AppScreen.DeviceLightSync -> LightSyncScreen(
            rows = (devices.controlTargets.map { target ->
                LightSyncRow(target.address, target.displayName, target.protocolKey, true, target.selected, "已连接 · 可写入")
            } + records.filter { deviceIdentity(it.address) !in connected }.map { record ->
                LightSyncRow(record.address, record.displayName, record.profileKey, false, false, "本机历史 · 未连接")
            }),
            connectingAddress = devices.connectingDeviceAddresses.firstOrNull(),
            connectionStatus = devices.bleScanStatus.value.takeIf { devices.connectingDeviceAddresses.isNotEmpty() }.orEmpty(),
            transmitterName = transmitter.device?.identity?.label,
            transmitterSelected = transmitter.syncProfile != null,
            broadcastEnabled = braceletBroadcastEnabled,
            onToggle = { address, checked ->
                val index = devices.controlTargets.indexOfFirst { it.address == address }
                if (index >= 0) devices.controlTargets[index] = devices.controlTargets[index].copy(selected = checked)
            },
            onConnect = { devices.connect(bleController, it) },
            onSearch = startBleScan,
            onOpenTransmitter = {
                transmitterReturnScreen.value = AppScreen.DeviceLightSync
                currentScreen.value = AppScreen.Transmitter
            },
            onRemoveTransmitter = { transmitterSession.removeFromMusic() },
            onBack = navigateBack,
        )
        AppScreen.DeviceSettings, AppScreen.LightstickProfile -> {
            val back = navigateBack
            // A profileAddress whose record has since been removed finds nothing, and then falls
            // back to the device shown for the active address.
            val record = devices.profileAddress.value?.let { address -> records.firstOrNull { it.address == address } }
                ?: displayedDevice(records, devices.activeDeviceAddress.value)
            if (record == null) {
                Column(Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 18.dp)) {
                    IosTopBar(if (screen == AppScreen.DeviceSettings) "设备设置" else "设备资料", back)
                    DeviceVisualEmptyState(DeviceIconType.WirelessOff, "暂无设备", "连接过的设备会在这里显示资料和设置。")
                }
            } else {
                // A device can be connected without being in the scan results. The signal line
                // then reads "未连接", and a3Identity is null.
                val found = devices.discoveredDevices.firstOrNull { it.address == record.address }
                val isConnected = devices.controlTargets.any { it.address == record.address }
                // onForget disconnects a connected device before removing its record. It then
                // clears profileAddress, so the next profile opening falls back to the active
                // device, and goes back.
                DeviceProfileScreen(
                    title = if (screen == AppScreen.DeviceSettings) "设备设置" else "设备资料",
                    record = record,
                    store = devices.store,
                    connected = isConnected,
                    signal = if (isConnected && found != null) "${found.rssi} dBm" else "未连接",
                    a3Identity = found?.profile?.a3Identity,
                    protocolStatus = protocolStatus,
                    onRefreshProtocol = onRefreshProtocol,
                    onAdvancedProtocol = openAdvancedProtocol,
                    onForget = {
                        if (isConnected) bleController.disconnect(record.address)
                        devices.store.remove(record.address)
                        devices.profileAddress.value = null
                        back()
                    },
                    onBack = back,
                )
            }
        }
        else -> Unit
    }
    // The dialog stays open through failures and shows their text. Only a request that succeeds
    // and a save that succeeds close it.
    if (advancedOpen.value) {
        AdvancedProtocolDialog(advancedBusy.value, advancedMessage.value, { advancedOpen.value = false }) { passcode ->
            advancedBusy.value = true
            scope.launch {
                // The network request runs on the IO dispatcher. The code after it resumes in the
                // composition scope, so the state writes below happen there.
                val result = withContext(Dispatchers.IO) { protocolSyncRepository.acquireAdvanced(passcode) }
                advancedBusy.value = false
                // On success, the value returned by save becomes the advanced catalog and the
                // protocol refresh is triggered. An exception from saving shows its message, or
                // "协议无效" when it has none. A service failure shows apiErrorText.
                when (result) {
                    is ApiResult.Success -> runCatching { AdvancedProtocolStore(context).save(result.value) }
                        .onSuccess { advancedProtocolCatalog.value = it; advancedOpen.value = false; onRefreshProtocol() }
                        .onFailure { advancedMessage.value = it.message ?: "协议无效" }
                    is ApiResult.Failure -> advancedMessage.value = apiErrorText(result.error)
                }
            }
        }
    }
    // Connecting and searching close the dialog before acting. Removing keeps it open, and the
    // list updates through the collected records.
    if (devices.historyOpen.value) {
        DeviceHistoryDialog(
            records = records,
            onConnect = { devices.historyOpen.value = false; devices.connect(bleController, it) },
            onRemove = { devices.store.remove(it) },
            onDismiss = { devices.historyOpen.value = false },
            onSearch = { devices.historyOpen.value = false; startBleScan() },
        )
    }
    // The holder is handed to the switch panel above. Confirming clears it before removing the
    // record, so the dialog is gone in the same recomposition.
    devices.pendingHistoryRemoval.value?.let { record ->
        DeviceHistoryRemoveConfirmation(
            record,
            onConfirm = { devices.pendingHistoryRemoval.value = null; devices.store.remove(record.address) },
            onCancel = { devices.pendingHistoryRemoval.value = null },
        )
    }
}
