/*
 * Renders the transmitter screen in Compose. It connects to a device over BLE scanning or the
 * local network, then picks a profile and zone mask and drives output through a TxSession. Session
 * and BLE state arrive as StateFlow snapshots collected as Compose state, and user actions call
 * back into the session, the TxDiscovery instance or the caller's scan callbacks. Screen-local
 * choices (profile, mask, scan flag, dialog toggles) live in remember slots and are reseeded
 * whenever a different device identity appears. A lifecycle stop and disposal both tear down
 * scanning and discovery and stop the session, except that disposal leaves the session alone once
 * it has been handed to music mode.
 */
package com.belnefen.lightcontrol.transmitter

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.findViewTreeLifecycleOwner
import com.belnefen.lightcontrol.IosTopBar
import com.belnefen.lightcontrol.ble.BlePermissionChecker
import com.belnefen.lightcontrol.ble.BlePermissionStatus
import com.belnefen.lightcontrol.ble.BleScanState
import kotlinx.coroutines.delay

/**
 * onScan reports whether a scan actually started, and that result arms the local timeout; a
 * non-null scanStopped carries the message shown when the caller ends a scan.
 */
@Composable
fun TransmitterScreen(
    session: TxSession, scanStopped: String? = null, onScan: () -> Boolean, onStopScan: () -> Unit,
    onUseForMusic: () -> Unit, onBack: () -> Unit
) {
    val context = LocalContext.current
    val view = LocalView.current
    val snapshot by session.snapshot.collectAsState()
    val ble by session.ble.snapshot.collectAsState()
    val discovery = remember { TxDiscovery(context) }
    val localDevices by discovery.devices.collectAsState()
    val localStatus by discovery.message.collectAsState()
    var address by remember { mutableStateOf("") }
    // scanning mirrors only what this screen started, so it drives the 15-second timeout rather
    // than the displayed scan state, which comes from ble.state.
    var scanning by remember { mutableStateOf(false) }; var scanError by remember { mutableStateOf<String?>(null) }
    // Keyed on the message itself, so a new non-null value clears the scan flag and surfaces the
    // text, while the same message arriving twice in a row does not fire again.
    LaunchedEffect(scanStopped) { if (scanStopped != null) { scanning = false; scanError = scanStopped } }
    var profile by remember { mutableStateOf("") }
    // Bit n of mask selects zone n+1, so the default 1 means zone 1 only.
    var mask by remember { mutableIntStateOf(1) }
    var showConfiguration by remember { mutableStateOf(false) }
    // Read only in onDispose; it is set just before handing off to music mode so that leaving the
    // screen does not stop the session.
    var preserveTransmitter by remember { mutableStateOf(false) }
    var showWifi by remember { mutableStateOf(false) }
    // Taps are ignored while the session is busy, and any earlier error is cleared before the
    // caller is asked to scan.
    fun scan() {
        if (session.snapshot.value.busy) return
        scanError = null
        scanning = onScan()
    }
    // The back gesture and the top bar both end here, and this path stops the session with true,
    // unlike the lifecycle stop, which passes false.
    fun leave() {
        session.stop(true)
        onStopScan()
        discovery.stop()
        onBack()
    }
    // The callback re-checks the combined permission status instead of reading the per-permission
    // result map, then either retries the scan or shows the error text.
    val permissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            if (BlePermissionChecker.status(context) == BlePermissionStatus.GRANTED) scan()
            else scanError = "请允许蓝牙扫描与连接权限"
        }
    BackHandler { leave() }
    // Stop scanning automatically after 15 seconds.
    LaunchedEffect(scanning) { if (scanning) { delay(15_000); onStopScan(); scanning = false } }
    // The Bluetooth snapshot shows the scan this screen runs.
    LaunchedEffect(scanning, scanError) {
        session.ble.scanState(when { Build.VERSION.SDK_INT < 31 -> BleScanState.Unsupported; scanning -> BleScanState.Scanning; scanError != null -> BleScanState.Failed; else -> BleScanState.Idle })
    }
    val device = snapshot.device
    // Keyed on deviceID so the selection is reseeded only when another device connects, not on
    // every snapshot. A synced profile and its mask win; otherwise the active profile gets all
    // zones, e.g. zoneCount 3 gives (1 shl 3) - 1 = 7, binary 111.
    LaunchedEffect(device?.identity?.deviceID) {
        device?.let {
            profile = snapshot.syncProfile ?: it.activeProfile
            mask = if (snapshot.syncProfile != null) snapshot.syncMask else (1 shl it.zoneCount) - 1
        }
    }
    // Registered once for the screen's lifetime. ON_STOP also resets scanning, which cancels the
    // pending timeout effect.
    DisposableEffect(Unit) {
        val owner = view.findViewTreeLifecycleOwner()
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                session.stop(false)
                onStopScan()
                discovery.stop()
                scanning = false
            }
        }
        // With no lifecycle owner no observer is added, and only the disposal cleanup runs.
        owner?.lifecycle?.addObserver(observer)
        onDispose {
            owner?.lifecycle?.removeObserver(observer)
            onStopScan()
            discovery.stop()
            if (!preserveTransmitter) session.stop(true)
        }
    }
    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 18.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        IosTopBar("荧光棒发射器", ::leave)
        Text(
            "连接设备，控制灯光",
            modifier = Modifier.padding(top = 12.dp, bottom = 16.dp),
            color = MaterialTheme.colorScheme.onBackground.copy(.60f),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
        if (device != null) TextButton({ session.disconnect() }) { Text("断开") }
        if (snapshot.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()), Arrangement.spacedBy(14.dp), Alignment.Start
        ) {
            // The status line turns to the error colour while another source holds the output.
            if (device != null) Text(snapshot.status, color = if (snapshot.outputBusy) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant)
            if (device == null) {
                TxConnectionCard {
                    Text("搜索蓝牙设备", fontWeight = FontWeight.Bold)
                    // Only the Failed state shows scanError here; other errors are shown below the
                    // button.
                    when (ble.state) { BleScanState.Scanning -> Text("正在搜索设备…", color = MaterialTheme.colorScheme.primary); BleScanState.Unsupported -> Text("Android 12 或更高版本才能管理蓝牙，请使用 Android 12 或更高版本。", color = MaterialTheme.colorScheme.error); BleScanState.Failed -> Text(scanError.orEmpty(), color = MaterialTheme.colorScheme.error); else -> Unit }
                    if (ble.state == BleScanState.Scanning) TextButton({ onStopScan(); scanning = false }, enabled = !snapshot.busy) { Text("⦸  停止搜索") } else Button({
                        if (BlePermissionChecker.status(context) == BlePermissionStatus.GRANTED) scan()
                        else permissionLauncher.launch(arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT))
                    }, Modifier.fillMaxWidth(), enabled = !snapshot.busy) { Text("◌  开始搜索") }
                    // This line is skipped in the Failed state, so the same error never appears
                    // twice.
                    if (!scanError.isNullOrEmpty() && ble.state != BleScanState.Failed) Text(scanError.orEmpty(), color = MaterialTheme.colorScheme.error)
                    ble.devices.forEach { found -> TextButton({ session.connectBle(found.address) }, enabled = !snapshot.busy) { Text("${found.name} · ${found.rssi} dBm") } }
                }
                TxConnectionCard { Text("你不用连接原来的底盘，现在可以直接在这里开始使用。", lineHeight = 20.sp) }
                TextButton({ showWifi = !showWifi }, Modifier.fillMaxWidth()) { Text(if (showWifi) "收起 Wi-Fi 连接" else "通过 Wi-Fi 连接", fontSize = 13.sp) }
                if (showWifi) TxConnectionCard {
                    Text("Wi-Fi 连接", fontWeight = FontWeight.Bold)
                    Text("手机与发射器连接同一个局域网，也可连接发射器的 Wi-Fi。")
                    TextButton(discovery::start, enabled = !snapshot.busy) { Text("◌  刷新设备") }
                    Text(localStatus, fontSize = 12.sp)
                    // Discovered devices connect with both host and deviceID, while the manual
                    // button below passes only the typed address.
                    localDevices.forEach { found -> TextButton({ session.connectLocal(found.host, found.deviceID) }, enabled = !snapshot.busy) { Text("${found.deviceID} · ${found.host}") } }
                    OutlinedTextField(address, { address = it }, Modifier.fillMaxWidth(), label = { Text("设备地址") }, singleLine = true)
                    Button({ session.connectLocal(address) }, enabled = !snapshot.busy && address.isNotBlank()) { Text("手动连接") }
                }
            } else {
                // online gates only the music-mode button. It needs the device unrestricted and
                // allowed by policy, and the session neither busy nor blocked by another output.
                val online = device.unrestricted && device.policyAllowed && !snapshot.busy && !snapshot.outputBusy
                Text(device.identity.label, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Text("${snapshot.connection} · ${device.identity.productID} · ${device.identity.firmware}", fontSize = 12.sp)
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Choosing a profile resets the mask to all of its zones, e.g. 4 zones gives
                    // 15. The suffix marks experimental profiles and the id "ZJ".
                    device.profiles.forEach { item -> FilterChip(profile == item.id, { profile = item.id; mask = (1 shl item.zones) - 1 }, label = { Text(item.label + if (item.experimental || item.id == "ZJ") "（未完成）" else "") }, enabled = !snapshot.busy) }
                }
                // If profile does not match any id, for example while it is still empty before the
                // seeding effect runs, the first profile supplies the zone count.
                val selected = device.profiles.firstOrNull { it.id == profile } ?: device.profiles.first()
                if (!device.unrestricted || !device.policyAllowed) Text("设备当前未允许控制，请核对固件状态：${device.policyReason}", color = MaterialTheme.colorScheme.error)
                if (snapshot.outputBusy) Text("当前输出被其他来源占用。需要接管时，先明确停止当前输出，再选择新的灯光。")
                Text("控制分区", fontWeight = FontWeight.Bold)
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // "All" is checked only when every bit for the selected profile's zones is
                    // set, and tapping it sets them all.
                    FilterChip(mask == (1 shl selected.zones) - 1, { mask = (1 shl selected.zones) - 1 }, label = { Text("全部") })
                    // Each zone chip flips its own bit with xor, e.g. mask 5 (zones 1 and 3)
                    // toggling index 1 gives 7. Clearing every chip leaves mask at 0.
                    repeat(selected.zones) { zone ->
                        FilterChip(mask and (1 shl zone) != 0, { mask = mask xor (1 shl zone) }, label = { Text("${zone + 1} 区") })
                    }
                }
                // The panel gets the current profile and mask, and the trailing lambda commits the
                // profile selection to the session.
                TxControlPanel(session, snapshot, profile, mask) { session.loadConfiguration(profile) }
                // The range row appears only when the device reports power. It offers three fixed
                // dBm levels, and each one shows only if the device lists it as available.
                device.power?.let { power ->
                    Text("控制距离", fontWeight = FontWeight.Bold)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        listOf(0 to "小", 7 to "中", 10 to "大").forEach { (dbm, name) ->
                            if (dbm in power.available) FilterChip(power.dbm == dbm, { session.power(dbm) }, label = { Text(name) }, enabled = power.ready && !snapshot.busy)
                        }
                    }
                    Text("保存后停止当前发射，重新选择灯光即可继续。", fontSize = 12.sp)
                }
                Row {
                    TextButton(session::refresh, enabled = !snapshot.busy) { Text("◌  刷新") }
                    // Reading and opening happen together, so the dialog starts on its loading
                    // text until a configuration for this profile arrives.
                    if (device.profileReadWrite) TextButton({ session.loadConfiguration(profile); showConfiguration = true }, enabled = !snapshot.busy) { Text("⌂  发射设置") }
                }
                // preserveTransmitter is set before syncing and navigating, so the disposal that
                // follows keeps the session running.
                Button({ preserveTransmitter = true; session.selectForMusic(profile, mask); onUseForMusic() }, Modifier.fillMaxWidth(), enabled = online) { Text("♪  用于声光模式") }
            }
            Spacer(Modifier.height(20.dp))
        }
    }
    if (showConfiguration) {
        // A configuration read for another profile is ignored, so switching profiles never shows
        // the previous profile's settings.
        val configuration = snapshot.configuration?.takeIf { it.profile == profile }
        // Without a matching configuration, the dialog shows a reading message while busy and
        // otherwise the session status, such as a failure message.
        if (configuration == null) AlertDialog({ showConfiguration = false }, confirmButton = { TextButton({ showConfiguration = false }) { Text("关闭") } }, title = { Text("发射设置") }, text = { Text(if (snapshot.busy) "正在读取设备…" else snapshot.status) })
        else TxConfigurationDialog(configuration, snapshot.busy, snapshot.status, { showConfiguration = false }, { updated, save -> session.saveConfiguration(updated, save) })
    }
}


/*
 * Helpers for the transmitter screen that read and write state holders passed in by the caller,
 * start a BLE scan behind a permission check, and tear the session down on leaving. They also
 * drive the channel mask, profile and music actions, and frame the connection section in a card.
 * No state lives here: each action reads the current values at call time and writes results back
 * into the same holders. A scan clears old results, resets the error, stores whether the scan
 * started, and sets an error only if it did not.
 */
// This file shows part of the transmitter screen's top-level helpers: reading and
// writing the screen's state holders, starting a scan, leaving the screen, the
// mask and profile actions, and the connection card layout.

internal fun readSnapshot(snapshot: State<TxSessionState>): TxSessionState {
    return snapshot.value
}

internal fun readBluetooth(bluetooth: State<TxBleSnapshot>): TxBleSnapshot {
    return bluetooth.value
}

private fun readLocalDevices(localDevices: State<List<TxLocalDevice>>): List<TxLocalDevice> {
    return localDevices.value
}

private fun readLocalStatus(localStatus: State<String>): String {
    return localStatus.value
}

internal fun setScanning(scanning: MutableState<Boolean>, value: Boolean) {
    scanning.value = value
}

internal fun readScanError(scanError: MutableState<String?>): String? {
    return scanError.value
}

private fun setScanError(scanError: MutableState<String?>, value: String?) {
    scanError.value = value
}

private fun readAddress(address: MutableState<String>): String {
    return address.value
}

private fun setAddress(address: MutableState<String>, value: String) {
    address.value = value
}

internal fun readScanning(scanning: MutableState<Boolean>): Boolean {
    return scanning.value
}

private fun readProfile(profile: MutableState<String>): String {
    return profile.value
}

private fun setProfile(profile: MutableState<String>, value: String) {
    profile.value = value
}

private fun readMask(mask: MutableIntState): Int {
    return mask.intValue
}

private fun setMask(mask: MutableIntState, value: Int) {
    mask.intValue = value
}

private fun readConfigDialog(configDialog: MutableState<Boolean>): Boolean {
    return configDialog.value
}

private fun setConfigDialog(configDialog: MutableState<Boolean>, value: Boolean) {
    configDialog.value = value
}

internal fun readRetainConnection(retainConnection: MutableState<Boolean>): Boolean {
    return retainConnection.value
}

private fun setRetainConnection(retainConnection: MutableState<Boolean>, value: Boolean) {
    retainConnection.value = value
}

private fun readShowWifi(showWifi: MutableState<Boolean>): Boolean {
    return showWifi.value
}

private fun setShowWifi(showWifi: MutableState<Boolean>, value: Boolean) {
    showWifi.value = value
}

/**
 * Discovered devices are cleared before scanning so the list holds only new results, and the error
 * is reset first so an earlier failure doesn't remain after a successful start.
 */
private fun scan(
    session: TxSession,
    onScan: () -> Boolean,
    scanError: MutableState<String?>,
    scanning: MutableState<Boolean>
) {
    session.ble.clearDiscovered()
    setScanError(scanError, null)
    // The scanning flag is set from onScan's result, so a false return leaves scanning off.
    setScanning(scanning, onScan())
    // The flag is read back instead of calling onScan again, so the scan is started once; when it
    // is false an error message is shown.
    if (!readScanning(scanning)) setScanError(scanError, "蓝牙扫描未启动，请检查蓝牙开关和权限")
}

internal fun startScan(
    context: Context,
    permissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    session: TxSession,
    onScan: () -> Boolean,
    scanError: MutableState<String?>,
    scanning: MutableState<Boolean>
) {
    // Only a GRANTED status scans here; any other status launches the permission request and this
    // call starts no scan. API 31 and up asks for BLUETOOTH_SCAN and BLUETOOTH_CONNECT, while
    // older versions ask for ACCESS_FINE_LOCATION.
    if (BlePermissionChecker.status(context) == BlePermissionStatus.GRANTED) scan(session, onScan, scanError, scanning)
    else permissions.launch(if (Build.VERSION.SDK_INT >= 31) arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT) else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION))
}

private fun leave(
    session: TxSession,
    onStopScan: () -> Unit,
    discovery: TxDiscovery,
    onBack: () -> Unit
) {
    // The session is disconnected and both scanning and discovery are stopped before onBack, so
    // nothing started on this screen keeps running after leaving it.
    session.disconnect()
    onStopScan()
    discovery.stop()
    onBack()
}

// Flips one channel bit; the last remaining bit can't be cleared.
private fun toggleMaskBit(index: Int, mask: MutableIntState) {
    // For example, mask 0b0101 with index 2 gives 0b0001, but mask 0b0100 with index 2 gives 0, so
    // that bit is set back and the mask stays 0b0100.
    val next = readMask(mask) xor (1 shl index)
    setMask(mask, if (next == 0) 1 shl index else next)
}

private fun loadProfile(session: TxSession, profile: MutableState<String>) {
    // The configuration named by the current profile text is loaded into the session.
    session.loadConfiguration(readProfile(profile))
}

private fun openConfiguration(
    session: TxSession,
    configDialog: MutableState<Boolean>,
    profile: MutableState<String>
) {
    // The dialog flag is set before loading, and the configuration is then loaded for the profile
    // as it is at this moment.
    setConfigDialog(configDialog, true)
    session.loadConfiguration(readProfile(profile))
}

private fun useForMusic(
    session: TxSession,
    onUseForMusic: () -> Unit,
    profile: MutableState<String>,
    mask: MutableIntState,
    retainConnection: MutableState<Boolean>
) {
    // The current profile and mask are passed together, and retainConnection is set to true before
    // onUseForMusic runs.
    session.selectForMusic(readProfile(profile), readMask(mask))
    setRetainConnection(retainConnection, true)
    onUseForMusic()
}

/**
 * A full-width card with 28dp rounded corners on the surface color at 70% opacity; its content
 * goes in a column with 18dp padding and 14dp gaps, aligned to the start.
 */
@Composable
private fun TxConnectionCard(content: @Composable ColumnScope.() -> Unit) = Card(
    modifier = Modifier.fillMaxWidth(),
    shape = RoundedCornerShape(28.dp),
    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface.copy(alpha = .70f))
) {
    Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start, content = content)
}


/*
 * Shows an editing dialog for a transmitter configuration and hands the result back through
 * callbacks. It keeps a local draft of the configuration and lets the user edit each color's name,
 * RGB hex value and one-character shortcut key, and each action's key and optional color. The
 * color list can grow to 15 entries and shrink to 9. The draft reaches onSave with false only
 * after validate() succeeds. A second confirmation dialog sends the baseline with true. While busy
 * is set, every control in the main dialog is disabled and outside taps are ignored.
 */
@Composable
private fun TxConfigurationDialog(
    baseline: TxConfiguration,
    busy: Boolean,
    status: String,
    onDismiss: () -> Unit,
    onSave: (TxConfiguration, Boolean) -> Unit,
) {
    // Keyed on baseline, so when the caller passes a new baseline the draft is rebuilt from it and
    // any unsaved edits are dropped.
    var draft by remember(baseline) { mutableStateOf(baseline) }
    // Not keyed on baseline, so an earlier validation message and a pending reset confirmation
    // survive a baseline change.
    var saveError by remember { mutableStateOf<String?>(null) }
    var confirmReset by remember { mutableStateOf(false) }

    // Dismissing by tapping outside or pressing back is ignored while busy, so an in-progress save
    // cannot be abandoned that way.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text("按灯配置") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(status)
                Text("名称最多 24 个 UTF-8 字节；快捷键支持数字和字母，留空表示不绑定。", fontSize = 12.sp)

                // Edits replace the whole colors list with a copy in which only the item at this
                // index is changed, so the new draft value triggers recomposition.
                draft.colors.forEachIndexed { index, color ->
                    OutlinedTextField(
                        value = color.name,
                        onValueChange = { value ->
                            draft = draft.copy(
                                colors = draft.colors.mapIndexed { itemIndex, item ->
                                    if (itemIndex == index) item.copy(name = value) else item
                                },
                            )
                        },
                        label = { Text("灯色 ${index + 1} 名称") },
                        singleLine = false,
                        enabled = !busy,
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Input is uppercased, stripped to hex digits and cut to six characters:
                        // "#8b5cf6ff" becomes "#8B5CF6FF", then "8B5CF6FF", then "8B5CF6". Shorter
                        // values are kept as typed and left to validate().
                        OutlinedTextField(
                            value = color.color,
                            onValueChange = { value ->
                                val hex = value
                                    .uppercase()
                                    .filter { it in "0123456789ABCDEF" }
                                    .take(6)
                                draft = draft.copy(
                                    colors = draft.colors.mapIndexed { itemIndex, item ->
                                        if (itemIndex == index) item.copy(color = hex) else item
                                    },
                                )
                            },
                            label = { Text("RGB") },
                            modifier = Modifier.weight(2f),
                            singleLine = false,
                            enabled = !busy,
                        )
                        // "-" marks an unbound shortcut key and is shown as an empty field.
                        OutlinedTextField(
                            value = if (color.key == "-") "" else color.key,
                            onValueChange = { value ->
                                draft = draft.copy(
                                    colors = draft.colors.mapIndexed { itemIndex, item ->
                                        if (itemIndex == index) item.copy(key = value.take(1)) else item
                                    },
                                )
                            },
                            label = { Text("快捷键") },
                            modifier = Modifier.weight(1f),
                            singleLine = false,
                            enabled = !busy,
                        )
                    }
                    // The delete button appears only while there are more than 9 colors, so the
                    // dialog can never reduce the list below 9.
                    if (draft.colors.size > 9) {
                        TextButton(
                            enabled = !busy,
                            onClick = {
                                draft = draft.copy(
                                    colors = draft.colors.filterIndexed { itemIndex, _ ->
                                        itemIndex != index
                                    },
                                )
                            },
                        ) {
                            Text("删除")
                        }
                    }
                }
                // Adding is offered only below 15 colors, so the list tops out at 15. New entries
                // get a default name and color, and "-" as an unbound key.
                if (draft.colors.size < 15) {
                    TextButton(
                        enabled = !busy,
                        onClick = {
                            draft = draft.copy(
                                colors = draft.colors + TxConfigColor("自定义", "8B5CF6", "-"),
                            )
                        },
                    ) {
                        Text("添加灯色")
                    }
                }

                // Maps known action ids to display labels. Ids missing from the map fall back to
                // the raw id in the shortcut label.
                val builtInNames = mapOf(
                    "hold" to "常亮",
                    "fastflash" to "快闪",
                    "breath" to "呼吸",
                    "chase" to "追逐",
                    "alternate" to "交替",
                    "purpleflow" to "固定色流光",
                    "purplewave" to "固定色波浪",
                    "purplepulse" to "固定色脉冲",
                    "rainbow" to "彩虹",
                    "rgb" to "RGB",
                    "off" to "熄灭",
                )
                // Action edits match on id rather than position, so every action sharing an id
                // receives the same change. A key field keeps only the first typed character, and
                // clearing it stores an empty string rather than "-".
                draft.actions.forEach { action ->
                    OutlinedTextField(
                        value = if (action.key == "-") "" else action.key,
                        onValueChange = { value ->
                            draft = draft.copy(
                                actions = draft.actions.map { item ->
                                    if (item.id == action.id) item.copy(key = value.take(1)) else item
                                },
                            )
                        },
                        label = { Text("${builtInNames[action.id] ?: action.id} 快捷键") },
                        singleLine = false,
                        enabled = !busy,
                    )
                    // The color field exists only for actions whose color is non-null. Clearing it
                    // stores an empty string rather than null, so the field stays visible.
                    if (action.color != null) {
                        OutlinedTextField(
                            value = action.color.orEmpty(),
                            onValueChange = { value ->
                                val hex = value
                                    .uppercase()
                                    .filter { it in "0123456789ABCDEF" }
                                    .take(6)
                                draft = draft.copy(
                                    actions = draft.actions.map { item ->
                                        if (item.id == action.id) item.copy(color = hex) else item
                                    },
                                )
                            },
                            label = { Text("${builtInNames[action.id]} 颜色") },
                            singleLine = false,
                            enabled = !busy,
                        )
                    }
                }

                // Shows the message from the last failed validate() call. A successful save clears
                // it.
                saveError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                TextButton(
                    enabled = !busy,
                    onClick = { confirmReset = true },
                ) {
                    Text("恢复出厂配置")
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !busy,
                onClick = {
                    runCatching {
                        // Any exception thrown here is caught. Its message becomes saveError, or
                        // null if it has none, in which case no text is shown.
                        draft.validate()
                    }.onSuccess {
                        saveError = null
                        // The false flag marks an ordinary save of the edited draft.
                        onSave(draft, false)
                    }.onFailure {
                        saveError = it.message
                    }
                },
            ) {
                Text("保存")
            }
        },
        dismissButton = {
            TextButton(enabled = !busy, onClick = onDismiss) {
                Text("取消")
            }
        },
    )

    // The confirmation dialog's buttons do not check busy. Confirming clears the flag before
    // calling onSave, so the dialog closes even if the callback keeps running.
    if (confirmReset) {
        AlertDialog(
            onDismissRequest = { confirmReset = false },
            title = { Text("恢复出厂配置") },
            text = { Text("将重置颜色、快捷键、按钮绑定和按钮颜色。") },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmReset = false
                        onSave(baseline, true)
                    },
                ) {
                    Text("确认恢复")
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmReset = false }) {
                    Text("取消")
                }
            },
        )
    }
}
