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
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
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
                }
                TxConnectionCard { Text("你不用连接原来的底盘，现在可以直接在这里开始使用。", lineHeight = 20.sp) }
                TextButton({ showWifi = !showWifi }, Modifier.fillMaxWidth()) { Text(if (showWifi) "收起 Wi-Fi 连接" else "通过 Wi-Fi 连接", fontSize = 13.sp) }
                if (showWifi) TxConnectionCard {
                    Text("Wi-Fi 连接", fontWeight = FontWeight.Bold)
                    Text("手机与发射器连接同一个局域网，也可连接发射器的 Wi-Fi。")
                    TextButton(discovery::refresh, enabled = !snapshot.busy) { Text("◌  刷新设备") }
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
                TxControlPanel(session, snapshot, profile, mask) { session.selectProfile(profile) }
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
                    if (device.profileReadWrite) TextButton({ session.readConfiguration(profile); showConfiguration = true }, enabled = !snapshot.busy) { Text("⌂  发射设置") }
                }
                // preserveTransmitter is set before syncing and navigating, so the disposal that
                // follows keeps the session running.
                Button({ preserveTransmitter = true; session.sync(profile, mask); onUseForMusic() }, Modifier.fillMaxWidth(), enabled = online) { Text("♪  用于声光模式") }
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
