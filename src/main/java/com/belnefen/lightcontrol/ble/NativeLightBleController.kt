/*
 * Drives Bluetooth LE light control by scanning advertisements, matching them against the active
 * protocol profiles, and opening either a YdpSession for the YDP profile or a GATT session with
 * its own write queue for every other profile. Commands pass from write or writeA3 through the
 * session's encoder into BleWriteQueue, and drainQueue sends one packet at a time, re-armed by
 * write callbacks and timed wakeups. GATT callbacks and scheduled tasks are posted to the main
 * looper and then run under the controller lock, and each is dropped unless its session is still
 * the current one for that address. Installing profiles clears the discovered devices and fails
 * sessions whose profile is no longer active, so connect needs a fresh scan afterwards. A3 status
 * and details are published as state flows keyed by address and are removed when a session closes.
 */
package com.belnefen.lightcontrol.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.belnefen.lightcontrol.BuildConfig
import com.belnefen.lightcontrol.protocol.A3Channel
import com.belnefen.lightcontrol.protocol.A3DeviceDetails
import com.belnefen.lightcontrol.protocol.A3EvidenceStore
import com.belnefen.lightcontrol.protocol.A3Operation
import com.belnefen.lightcontrol.protocol.A3Query
import com.belnefen.lightcontrol.protocol.A3Session
import com.belnefen.lightcontrol.protocol.A3Status
import com.belnefen.lightcontrol.protocol.AdvancedProtocolStore
import com.belnefen.lightcontrol.protocol.BinMusicHandshake
import com.belnefen.lightcontrol.protocol.BleAdvertisement
import com.belnefen.lightcontrol.protocol.BuiltInLightCommandEncoder
import com.belnefen.lightcontrol.protocol.BuiltInLightProtocolCatalog
import com.belnefen.lightcontrol.protocol.EncodedLightCommand
import com.belnefen.lightcontrol.protocol.LightCommand
import com.belnefen.lightcontrol.protocol.LightCommandEncodeResult
import com.belnefen.lightcontrol.protocol.LightCommandEncoder
import com.belnefen.lightcontrol.protocol.LightProtocolMatcher
import com.belnefen.lightcontrol.protocol.LightProtocolProfile
import com.belnefen.lightcontrol.protocol.LightWriteType
import com.belnefen.lightcontrol.protocol.LtfaCommandState
import com.belnefen.lightcontrol.protocol.SequenceCrc32Encoder
import com.belnefen.lightcontrol.protocol.confirmationQuery
import com.belnefen.lightcontrol.protocol.controlsOutput
import com.belnefen.lightcontrol.transmitter.TxBleTransport
import com.belnefen.lightcontrol.ydp.YdpSession
import com.belnefen.lightcontrol.ydp.YdpState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class NativeLightBleController(
    context: Context,
    private val profiles: List<LightProtocolProfile> = BuiltInLightProtocolCatalog.profiles,
    private val commandEncoder: LightCommandEncoder = BuiltInLightCommandEncoder(),
    private val onDirectYdpControl: () -> Unit = {},
    internal val listener: LightBleEventListener? = null
) {
    private val appContext = context.applicationContext
    internal val mainHandler = Handler(Looper.getMainLooper())
    private val bluetoothManager = appContext.getSystemService(BluetoothManager::class.java)
    private val bluetoothAdapter = bluetoothManager?.adapter
    private val transmitter = TxBleTransport(appContext, bluetoothAdapter)
    // Uses a SupervisorJob on the main dispatcher, so a failing YDP state binder does not cancel
    // the others; close cancels the whole scope.
    private val ydpScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    // Holds one YDP session per address; connect closes and replaces any earlier session for the
    // same address.
    internal val ydpSessions = mutableMapOf<String, YdpSession>()
    // Holds the coroutine that binds each YDP session's state into ydpMutable; it is cancelled
    // before that session is replaced.
    private val ydpObservers = mutableMapOf<String, Job>()
    internal val ydpMutable = MutableStateFlow<Map<String, YdpState>>(emptyMap())

    internal fun getTransmitter(): TxBleTransport = transmitter
    fun getYdpStates(): StateFlow<Map<String, YdpState>> = ydpMutable.asStateFlow()
    fun ydpSession(address: String): YdpSession? = ydpSessions[address]
    private val a3Mutable = MutableStateFlow<Map<String, A3Status>>(emptyMap())
    fun getA3States(): StateFlow<Map<String, A3Status>> = a3Mutable.asStateFlow()
    private val a3DetailsMutable = MutableStateFlow<Map<String, A3DeviceDetails>>(emptyMap())
    fun getA3Details(): StateFlow<Map<String, A3DeviceDetails>> = a3DetailsMutable.asStateFlow()
    // Keeps discovery order. connect accepts only addresses present here, and both profile
    // installers clear it.
    private val discoveredDevices = LinkedHashMap<String, LightBleDevice>()
    // Holds at most one GATT session per address; isCurrent checks identity against this map, so a
    // replaced session's callbacks and timers do nothing.
    internal val sessions = mutableMapOf<String, GattSession>()
    // Stores the wall-clock time of the last unknown-advertisement report for each address, used
    // for throttling.
    private val unknownAdvertisementLastReportedAt = mutableMapOf<String, Long>()

    // Example: advanced protocols A (operational) and B (disabled), tombstone C, public A', B',
    // C', D. Tombstones become {C, B}, remote becomes [A], public filters to [A', D], and
    // distinctBy keeps the first entry per key, so the result is [A, D] with the remote profile
    // winning.
    private fun withAdvanced(publicProfiles: List<LightProtocolProfile>): List<LightProtocolProfile> {
        val advanced = advancedStore.load() ?: return publicProfiles
        // 被撤销或停用的远端协议同时屏蔽同名的公开协议。
        val tombstones = advanced.protocolTombstones +
            advanced.protocols.filterNot { it.status.isOperational }.map { it.key }
        val remote = advanced.protocols
            .filter { it.status.isOperational && it.key !in tombstones }
            .mapNotNull { it.profile }
        return (remote + publicProfiles.filterNot { it.key in tombstones }).distinctBy { it.key }
    }

    @Synchronized
    fun installRemoteProfiles(remoteProfiles: List<LightProtocolProfile>): Int {
        // Remote profiles are listed first, so they win over built-in profiles with the same key
        // before the advanced store is applied.
        activeProfiles = withAdvanced((remoteProfiles + profiles).distinctBy { it.key })
        revokeUnavailableSessions()
        discoveredDevices.clear()
        // Returns the size of the list passed in, counted before deduplication and filtering.
        return remoteProfiles.size
    }

    /** 用完整的有效 Profile 列表替换当前配置。 */
    @Synchronized
    fun installEffectiveProfiles(effectiveProfiles: List<LightProtocolProfile>): Int {
        activeProfiles = withAdvanced(effectiveProfiles)
        // Revocation runs before discovered devices are cleared, so sessions on removed profiles
        // fail at once and connect needs a new scan.
        revokeUnavailableSessions()
        discoveredDevices.clear()
        return activeProfiles.size
    }

    // Holds advertisement evidence for A3 devices; revokeUnavailableSessions trims it to the
    // active profiles.
    private val a3Evidence = A3EvidenceStore()
    // Must stay declared above activeProfiles, because that initializer calls withAdvanced, which
    // reads advancedStore during construction.
    private val advancedStore = AdvancedProtocolStore(appContext)
    // Volatile because it is replaced under the lock but read directly by scan matching and the
    // write checks.
    @Volatile
    private var activeProfiles = withAdvanced(profiles)
    fun permissionStatus(): BlePermissionStatus = BlePermissionChecker.status(appContext)

    // Fails every session whose profile key is no longer active, and every A3 session whose active
    // profile no longer passes A3Channel.supports.
    private fun revokeUnavailableSessions() {
        a3Evidence.revokeExcept(activeProfiles)
        val active = activeProfiles.map { it.key }.toSet()
        // Iterates over a copy because fail removes entries from sessions.
        sessions.values.toList().filter {
            val key = it.device.profile.key
            key !in active || (it.a3 != null && activeProfiles.none {
                profile -> profile.key == key && A3Channel.supports(profile)
            })
        }.forEach { fail(it, "当前协议已停用，已停止该设备连接") }
    }

    companion object {
        /**
         * A session that is not ready within this time after connectGatt is failed.
         */
        private const val CONNECTION_TIMEOUT_MS = 15_000L
        /**
         * Limits UnknownAdvertisement events to one per address per 10 seconds.
         */
        private const val UNKNOWN_ADVERTISEMENT_REPORT_INTERVAL_MS = 10_000L
    }
    // Issues a token for each scan, so callbacks and watchdog runs from an earlier scan are
    // ignored once stop or a new begin invalidates them.
    internal val scanGuard = BleScanGuard()
    // Is null while a scan is running and holds the stop reason after finishScan.
    private val scanStoppedMutable = MutableStateFlow<String?>(null)
    fun getScanStopped(): StateFlow<String?> = scanStoppedMutable.asStateFlow()
    private var activeScanner: BluetoothLeScanner? = null
    private var scanCallback: ScanCallback? = null
    private var scanWatch: Runnable? = null

    private val gattCallback = object : BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            onCurrentGatt(gatt) { session ->
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    if (!gatt.discoverServices()) fail(session, "无法建立蓝牙连接")
                } else {
                    fail(session, "蓝牙连接已断开")
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            onCurrentGatt(gatt) { session ->
                val characteristic = if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Lookup is skipped when discovery failed, so a failed discovery and a missing
                    // channel both end in the same failure.
                    findWriteCharacteristic(gatt.services, session.device.profile)
                } else {
                    null
                }
                if (characteristic == null) {
                    fail(session, "未找到可用的控制通道")
                    return@onCurrentGatt
                }
                session.writeCharacteristic = characteristic
                // Draining an empty queue here starts the delayed transition to READY.
                drainQueue(session)
            }
        }

        override fun onCharacteristicWrite(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            // A successful write-with-response completion is what lets drainQueue send the next
            // packet.
            onCurrentGatt(gatt) { session ->
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail(session, "Android 拒绝蓝牙写入，请重新连接")
                } else {
                    drainQueue(session)
                }
            }
        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray
        ) {
            receiveA3(gatt, characteristic, value)
        }

        @Deprecated("Deprecated in Java")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic
        ) {
            // Returns on API 33 and later, where the value-carrying overload above is called, so
            // each notification is handled once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return
            // Copies the bytes so the value handed to the posted handler stays fixed.
            val value = characteristic.value?.copyOf() ?: return
            receiveA3(gatt, characteristic, value)
        }
    }

    // Stops first, then publishes the reason to both the state flow and the listener.
    internal fun finishScan(reason: String) {
        stopScan()
        scanStoppedMutable.value = reason
        listener?.onBleEvent(LightBleEvent.ScanStopped(reason))
    }

    @SuppressLint("MissingPermission")
    fun startScan(): Boolean {
        val permissionStatus = permissionStatus()
        if (permissionStatus != BlePermissionStatus.GRANTED) {
            finishScan("请允许附近设备权限后重新扫描")
            listener?.onBleEvent(LightBleEvent.PermissionBlocked(permissionStatus))
            return false
        }
        return try {
            if (bluetoothAdapter?.isEnabled != true) {
                finishScan("蓝牙已关闭，请打开蓝牙后重试")
                return false
            }
            if (scanGuard.running) return true
            val scanner = bluetoothAdapter.bluetoothLeScanner ?: run {
                finishScan("蓝牙扫描不可用，请稍后重试")
                return false
            }
            // Taken only after every precondition passes, so a refused start leaves any earlier
            // token untouched.
            val token = scanGuard.begin()
            scanStoppedMutable.value = null

            val callback = object : ScanCallback() {
                override fun onScanResult(callbackType: Int, result: ScanResult) {
                    if (scanGuard.accepts(token)) handleScanResult(result)
                }

                override fun onScanFailed(errorCode: Int) {
                    if (scanGuard.accepts(token)) {
                        mainHandler.post { finishScan("蓝牙扫描启动失败，请稍后重试") }
                    }
                }
            }
            // Scanner and callback are stored before startScan, so stopScan can stop exactly this
            // registration.
            scanCallback = ScanResultCallback(this, token)
            activeScanner = scanner
            scanner.startScan(
                null,
                ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                scanCallback
            )
            // The watchdog rechecks permission and adapter every second and ends the scan after 20
            // s. For example, started at 5000 ms, a run at 25000 ms or later finishes the scan.
            val startedAt = SystemClock.elapsedRealtime()
            scanWatch = object : Runnable {
                override fun run() {
                    if (!scanGuard.accepts(token)) return
                    // An exception from the environment check counts as a problem and ends the
                    // scan rather than leaving it running.
                    val problem = runCatching {
                        scanGuard.environment(permissionStatus(), bluetoothAdapter.isEnabled)
                    }.getOrElse { "蓝牙状态不可用，请检查权限后重试" }
                    when {
                        problem != null -> finishScan(problem)
                        SystemClock.elapsedRealtime() - startedAt >= 20_000L ->
                            finishScan("本次扫描已结束，可重新扫描")
                        else -> mainHandler.postDelayed(this, 1_000L)
                    }
                }
            }.also { mainHandler.postDelayed(it, 1_000L) }
            true
        } catch (_: SecurityException) {
            finishScan("蓝牙权限已撤销，请允许附近设备权限后重试")
            false
        } catch (_: Exception) {
            finishScan("蓝牙扫描启动失败，请稍后重试")
            false
        }
    }

    fun stopScan() {
        // Invalidates the token first, so late results and watchdog runs are ignored even if
        // stopping the scanner fails.
        scanGuard.stop()
        scanWatch?.let(mainHandler::removeCallbacks); scanWatch = null
        val scanner = activeScanner
        val callback = scanCallback
        activeScanner = null
        scanCallback = null
        // With no registered callback there is nothing to stop; a scanner error while stopping is
        // swallowed.
        if (callback == null) return
        runCatching { scanner?.stopScan(callback) }
    }

    @SuppressLint("MissingPermission")
    @Synchronized
    fun connect(address: String): Boolean {
        val permissionStatus = permissionStatus()
        if (permissionStatus != BlePermissionStatus.GRANTED) {
            listener?.onBleEvent(LightBleEvent.PermissionBlocked(permissionStatus))
            return false
        }
        // Only devices from the current discovery list can connect, so an address not seen since
        // the last scan or profile install is refused.
        val device = discoveredDevices[address] ?: return false
        // Unverified A3 identities and profiles that are no longer active never get a control
        // channel.
        if (device.profile.a3NeedsVerification ||
            activeProfiles.none { it.key == device.profile.key }) {
            listener?.onBleEvent(LightBleEvent.WriteFailed(
                address, "设备型号尚未确认或协议已停用，暂不能建立控制通道"))
            return false
        }
        val adapter = bluetoothAdapter ?: return false
        val remote = adapter.getRemoteDevice(address) ?: return false
        if (device.profile.key == "belnefen_ydp") {
            // A YDP session in the middle of a firmware update is never replaced.
            if (ydpSessions[address]?.state?.value?.updating == true) return false
            // The old observer is cancelled and the old session closed before the new one is
            // stored, so only one binder feeds ydpMutable for an address.
            ydpObservers.remove(address)?.cancel()
            ydpSessions.remove(address)?.close()
            val session = YdpSession(
                appContext, remote, device.displayName, onDirectYdpControl
            ) { listener?.onBleEvent(it) }
            ydpSessions[address] = session
            ydpObservers[address] = ydpScope.launch {
                YdpStateBinder(this@NativeLightBleController, address, session).bind()
            }
            return session.connect()
        }
        listener?.onBleEvent(LightBleEvent.StateChanged(
            address, LightBleConnectionState.CONNECTING, "正在连接 ${device.displayName}"
        ))
        val session = GattSession(device)
        // Closing the previous session marks it closed, so isCurrent rejects its pending callbacks
        // once the new session is in the map.
        sessions[address]?.close()
        sessions[address] = session
        // Uses a direct connection (autoConnect false) over LE transport; an exception or null
        // result becomes an immediate failure.
        session.gatt = runCatching {
            remote.connectGatt(appContext, false, GattCallback(this), BluetoothDevice.TRANSPORT_LE)
        }.getOrNull()
        if (session.gatt == null) {
            fail(session, "无法建立蓝牙连接")
            return false
        }
        // The timeout is tied to the session, so closing or replacing the session cancels it.
        schedule(session, CONNECTION_TIMEOUT_MS) {
            if (!session.ready) fail(session, "连接或初始化超时")
        }
        return true
    }

    @SuppressLint("MissingPermission")
    @Synchronized
    fun disconnect(address: String) {
        // Disconnecting is refused during a YDP firmware update and reported as a write failure.
        if (ydpSessions[address]?.state?.value?.updating == true) {
            listener?.onBleEvent(LightBleEvent.WriteFailed(
                address, "固件更新期间暂不能断开设备"))
            return
        }
        // YDP devices are disconnected by their session, and the GATT path is skipped.
        ydpSessions[address]?.let { it.disconnect(); return }
        val session = sessions[address] ?: return
        listener?.onBleEvent(LightBleEvent.StateChanged(address, LightBleConnectionState.DISCONNECTING))
        // Disconnect errors are ignored, and the session is still closed and removed so local
        // state always ends DISCONNECTED.
        runCatching { session.gatt?.disconnect() }
        session.close()
        sessions.remove(address)
        listener?.onBleEvent(LightBleEvent.StateChanged(address, LightBleConnectionState.DISCONNECTED))
    }

    @SuppressLint("MissingPermission")
    @Synchronized
    fun write(address: String, command: LightCommand, phoneFrame: Boolean = false): Boolean {
        ydpSessions[address]?.let {
            // A YDP write is refused while the YDP profile is not active, even with a live
            // session.
            if (activeProfiles.none { p -> p.key == YdpSession.profile.key }) return false
            return it.submit(command)
        }
        val session = sessions[address] ?: run {
            listener?.onBleEvent(LightBleEvent.WriteFailed(address, "Device is not connected."))
            return false
        }
        // Returns false without an event when the session is not ready, lacks a channel, is
        // unverified, or has an inactive profile.
        if (!session.ready || session.gatt == null || session.writeCharacteristic == null ||
            session.device.profile.a3NeedsVerification ||
            activeProfiles.none { it.key == session.device.profile.key }) return false
        val phone = phoneFrame || (command as? LightCommand.SetColor)?.phoneFrame == true
        // Phone-driven colour frames are refused while the A3 device reports that it owns the
        // output.
        if (phone && session.a3?.deviceOwnsOutput == true) return false
        // The A3 encoder gets the original command, while other encoders get the command after
        // commandState resolution.
        val resolvedCommand = session.commandState.resolve(command)
        val result = session.a3?.encode(command)
            ?: session.encoder.encode(session.device.profile, session.device.address, resolvedCommand)
        return when (result) {
            is LightCommandEncodeResult.Success -> {
                val writeType = resolvedWriteType(session, result.command.writeType) ?: run {
                    fail(session, "设备不支持协议要求的写入方式")
                    return false
                }
                // Colour commands are flagged as SetColor so cancelPendingColors can drop them
                // later; a full queue is reported and nothing is recorded as accepted.
                if (!session.queue.enqueue(
                        result.command.copy(writeType = writeType),
                        resolvedCommand is LightCommand.SetColor)) {
                    listener?.onBleEvent(
                        LightBleEvent.WriteFailed(address, "发送队列已满，请稍后重试"))
                    return false
                }
                session.commandState.accepted(resolvedCommand)
                session.a3?.accepted(command, phone)
                // Each accepted write cancels the previous repeat, so at most one repeat loop runs
                // per session, always for the latest command.
                session.repeatTask?.let(mainHandler::removeCallbacks)
                session.repeatTask = null
                SequenceCrc32Encoder.repeatInterval(
                    session.device.profile, resolvedCommand
                )?.let { interval ->
                    session.repeatTask = schedule(session, interval) { write(address, resolvedCommand) }
                }
                drainQueue(session)
                // drainQueue may fail the session, for example when the write is rejected, and
                // then this returns false.
                isCurrent(session)
            }
            is LightCommandEncodeResult.Unsupported -> {
                listener?.onBleEvent(LightBleEvent.WriteFailed(address, result.reason))
                false
            }
        }
    }

    /** 取消该设备待发送的颜色指令。 */
    @Synchronized
    fun cancelPendingColors(address: String) {
        // Applies to both session kinds; an address without a session is ignored.
        ydpSessions[address]?.cancelColors()
        sessions[address]?.queue?.cancelPendingColors()
    }

    /** 原子地为多个目标开始手机颜色输出。 */
    @Synchronized
    fun beginPhoneOutput(addresses: Collection<String>) {
        // Sessions without A3 support are skipped. The whole batch runs under one lock, so no
        // write sees some targets started and others not.
        addresses.forEach { sessions[it]?.a3?.beginPhoneOutput() }
    }

    @Synchronized
    fun endPhoneOutput(address: String) {
        sessions[address]?.a3?.endPhoneOutput()
        // After output returns to the device, colours still queued from the phone are dropped.
        cancelPendingColors(address)
    }

    /** 写入 A3 高层操作。 */
    @Synchronized
    @SuppressLint("MissingPermission")
    fun writeA3(address: String, operation: A3Operation): Boolean {
        // Requires a ready session that is not closed; non-A3 sessions return false.
        val session = sessions[address]?.takeIf { it.ready && !it.closed } ?: return false
        // 禁用协议即使仍有已连接 Session，也不能成为 A3 控制的旁路。
        if (activeProfiles.none { it.key == session.device.profile.key }) return false
        val a3 = session.a3 ?: return false
        val encoded = a3.encode(operation)
        if (encoded is LightCommandEncodeResult.Unsupported) {
            listener?.onBleEvent(
                LightBleEvent.WriteFailed(address, encoded.reason)
            )
            return false
        }
        // The cast cannot fail because the Unsupported case has already returned.
        val command = (encoded as LightCommandEncodeResult.Success).command
        val writeType = resolvedWriteType(session, command.writeType) ?: return false
        // An output-controlling operation first drops queued phone colours, so they cannot
        // override it after it is sent.
        if (operation.controlsOutput) session.queue.cancelPendingColors()
        if (!session.queue.enqueue(command.copy(writeType = writeType))) return false
        a3.accepted(operation)
        session.repeatTask?.let(mainHandler::removeCallbacks)
        session.repeatTask = null
        // Details are published at once, before the device confirms anything.
        a3DetailsMutable.value = a3DetailsMutable.value + (address to a3.details)
        // The revision is captured now, so the 10 s check applies to this operation's confirmation
        // and republishes details only if it timed out.
        val revision = a3.confirmationRevision
        operation.confirmationQuery?.let {
            schedule(session, 10_000L) {
                if (a3.confirmationTimedOut(revision)) a3DetailsMutable.value =
                    a3DetailsMutable.value + (address to a3.details)
            }
        }
        drainQueue(session)
        return isCurrent(session)
    }

    /** 请求设备识别或状态回传；它不产生本机输出决策。 */
    @Synchronized
    @SuppressLint("MissingPermission")
    fun refreshA3(address: String, query: A3Query = A3Query.STATE): Boolean {
        // Requires readiness only; drainQueue later refuses a session that is no longer current.
        val session = sessions[address]?.takeIf { it.ready } ?: return false
        val a3 = session.a3 ?: return false
        // AUTO lets the resolver choose from the characteristic's capabilities and the profile's
        // preference.
        val writeType = resolvedWriteType(session, LightWriteType.AUTO) ?: return false
        val frames = a3.frame(query.payload())
        frames.forEach { session.a3Trace("query ${query.name}", it) }
        // All query frames are queued as one command, and a full queue returns false without an
        // event.
        if (!session.queue.enqueue(EncodedLightCommand(frames, writeType))) return false
        drainQueue(session); return true
    }

    /** 停止扫描并释放全部本地会话。 */
    @SuppressLint("MissingPermission")
    @Synchronized
    fun close() {
        // Scan stop errors are ignored so the rest of the shutdown still runs.
        runCatching { stopScan() }
        transmitter.close()
        ydpSessions.values.forEach { it.close() }
        ydpSessions.clear()
        // The scope is cancelled after the YDP sessions are closed, and YDP connects cannot start
        // again on this instance.
        ydpScope.cancel()
        // Iterates over a copy while each session closes, then clears the map.
        sessions.values.toList().forEach { it.close() }
        sessions.clear()
        // Removes every pending main-thread task, including the scan watchdog and all session
        // timers.
        mainHandler.removeCallbacksAndMessages(null)
    }

    @Synchronized
    internal fun handleScanResult(result: ScanResult) {
        // Advertisements claimed by the transmitter never reach light matching.
        if (transmitter.discovered(result)) return
        val device = result.device ?: return
        val record = result.scanRecord
        // Prefers the advertised name and falls back to the cached device name.
        val name = record?.deviceName ?: device.name
        val serviceUuids = record?.serviceUuids?.map { it.uuid }.orEmpty()
        // Copies the manufacturer SparseArray into a map keyed by company id.
        val manufacturerData = buildMap {
            record?.manufacturerSpecificData?.let { data ->
                for (index in 0 until data.size()) put(data.keyAt(index), data.valueAt(index))
            }
        }
        val serviceData = buildMap { record?.serviceData?.forEach { (key, value) -> put(key.uuid, value) } }
        val advertisement = BleAdvertisement(
            name, serviceUuids, manufacturerData, serviceData
        )
        // An advertised YDP service picks the YDP profile directly; otherwise the matcher tries
        // the active profiles plus the YDP profile.
        val profile = if (YdpSession.service in serviceUuids) YdpSession.profile
            else LightProtocolMatcher.matchProfile(advertisement, activeProfiles + YdpSession.profile)
        if (profile == null) {
            reportUnknownAdvertisement(name, device.address, result.rssi)
            return
        }
        val displayName = name?.takeIf { it.isNotBlank() } ?: device.address
        // 广播证据只参与发现；不得覆盖已建立连接的 A3 身份快照。
        val observed = a3Evidence.observe(device.address, profile, advertisement)
        val connected = sessions[device.address]
        // A connected session is stopped when the new evidence needs verification or when its BLE
        // version or manufacturer differs from the connected identity.
        val boundaryChanged = connected != null && (
            observed.a3NeedsVerification ||
            connected.device.profile.a3Identity?.bleVersion !=
                observed.a3Identity?.bleVersion ||
            connected.device.profile.a3Identity?.manufacturer !=
                observed.a3Identity?.manufacturer
        )
        if (boundaryChanged) {
            fail(connected!!, "设备型号证据发生变化，已停止旧控制通道")
        }
        // Without a boundary change, a connected device keeps its session's profile in the
        // discovered list.
        val effective = if (boundaryChanged || connected == null) observed
            else connected.device.profile
        val lightDevice = LightBleDevice(device.address, displayName, result.rssi, effective)
        discoveredDevices[device.address] = lightDevice
        listener?.onBleEvent(LightBleEvent.DeviceDiscovered(lightDevice))
    }

    // Example: a report at 1000 ms stores 1000, then a report at 9000 ms is skipped (8000 < 10000)
    // and one at 11000 ms is sent. An address never seen reads 0 and reports at once.
    private fun reportUnknownAdvertisement(name: String?, address: String, rssi: Int) {
        val now = System.currentTimeMillis()
        val lastReportAt = unknownAdvertisementLastReportedAt[address] ?: 0L
        if (now - lastReportAt < UNKNOWN_ADVERTISEMENT_REPORT_INTERVAL_MS) return
        unknownAdvertisementLastReportedAt[address] = now
        listener?.onBleEvent(LightBleEvent.UnknownAdvertisement(name, address, rssi))
    }

    internal fun receiveA3(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray
    ) {
        onCurrentGatt(gatt) { session ->
            if (session.notifyCharacteristic !== characteristic) return@onCurrentGatt
            val a3 = session.a3 ?: return@onCurrentGatt
            val accepted = a3.receive(value)
            session.a3Trace("notify parsed=$accepted", value)
            if (accepted) {
                // Status is published only once the device has sent readback; details are
                // refreshed for every accepted frame.
                if (a3.hasReadback) a3.status?.let { status ->
                    a3Mutable.value = a3Mutable.value + (session.device.address to status)
                }
                a3DetailsMutable.value = a3DetailsMutable.value + (
                    session.device.address to a3.details
                )
            }
        }
    }

    // Moves the callback to the main thread, takes the controller lock, and runs the action only
    // if the address's current session owns this exact gatt and is not closed.
    internal fun onCurrentGatt(gatt: BluetoothGatt, action: (GattSession) -> Unit) {
        mainHandler.post {
            synchronized(this) {
                sessions[gatt.device.address]?.takeIf { it.gatt === gatt && !it.closed }?.let(action)
            }
        }
    }

    // Returns the first writable characteristic whose UUID is in the profile's write list, looking
    // first in the matching services.
    internal fun findWriteCharacteristic(
        services: List<BluetoothGattService>,
        profile: LightProtocolProfile
    ): BluetoothGattCharacteristic? {
        // A3 and BinMusic profiles are limited to their primary service and get no fallback, so a
        // matching characteristic in another service is never used.
        val a3ProfileChange = profile.a3Identity != null || BinMusicHandshake.matches(profile)
        val serviceUuids = if (a3ProfileChange) setOf(profile.serviceUuid) else profile.serviceUuids.toSet()
        val writeCharacteristics = profile.writeCharacteristics.toSet()
        services.filter { it.uuid in serviceUuids }.forEach { service ->
            service.characteristics.firstOrNull {
                it.uuid in writeCharacteristics && it.isWritable
            }?.let { return it }
        }
        if (a3ProfileChange) return null
        // Other profiles fall back to any service in discovery order.
        return services
            .flatMap { it.characteristics }
            .firstOrNull { it.uuid in writeCharacteristics && it.isWritable }
    }

    // Returns null when no write characteristic is known yet; otherwise the resolver weighs the
    // request and preference against the two write property bits.
    internal fun resolvedWriteType(
        session: GattSession,
        requested: LightWriteType
    ): LightWriteType? {
        val characteristic = session.writeCharacteristic ?: return null
        return BleWriteTypeResolver.resolve(
            requested,
            session.device.profile.preferResponse,
            characteristic.properties and
                BluetoothGattCharacteristic.PROPERTY_WRITE != 0,
            characteristic.properties and
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0
        )
    }

    // Handles one packet per call and schedules the next attempt either when the write completes
    // or at the queue's wake time.
    internal fun drainQueue(session: GattSession) {
        if (!isCurrent(session)) return
        // Cancels any pending wakeup so only one drain timer exists per session.
        session.drainTask?.let(mainHandler::removeCallbacks)
        val now = SystemClock.uptimeMillis()
        // An unconfirmed write past the queue's deadline fails the whole session.
        if (session.queue.timedOut(now)) {
            fail(session, "蓝牙写入确认超时，请重新连接"); return
        }
        val characteristic = session.writeCharacteristic ?: return
        val gatt = session.gatt ?: return
        // The queue paces packets using the profile's write interval and response preference.
        val packet = session.queue.next(
            now, session.device.profile.writeIntervalMs, session.device.profile.preferResponse
        )
        if (packet == null) {
            // When idle on a session that is not yet ready, readiness is scheduled once,
            // readyDelayMs after the first empty drain.
            if (session.queue.isIdle) {
                if (!session.ready && !session.readyScheduled) {
                    session.readyScheduled = true
                    schedule(session, session.device.profile.readyDelayMs) {
                        session.ready = true
                        listener?.onBleEvent(LightBleEvent.StateChanged(
                            session.device.address, LightBleConnectionState.READY
                        ))
                    }
                }
            }
            else scheduleDrain(session)
            return
        }
        val writeType = if (packet.withResponse) {
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        } else {
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        }
        // Checked again per packet, because the characteristic may lack the type this packet
        // needs.
        val supported = if (packet.withResponse) {
            characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0
        } else {
            characteristic.properties and
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0
        }
        if (!supported) {
            fail(session, "设备不支持协议要求的写入方式")
            return
        }
        // Set before writing so the pre-33 API, which reads the type from the characteristic, uses
        // it too.
        characteristic.writeType = writeType
        @SuppressLint("MissingPermission")
        val started = runCatching {
            // API 33 and later return a status code; earlier versions return a boolean. Exceptions
            // count as not started.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                gatt.writeCharacteristic(
                    characteristic,
                    packet.payload,
                    writeType
                ) == BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION") run {
                    characteristic.value = packet.payload
                    gatt.writeCharacteristic(characteristic)
                }
            }
        }.getOrDefault(false)
        if (!started) {
            fail(session, "Android 拒绝蓝牙写入，请重新连接")
            return
        }
        // Progress is reported only after READY, so setup writes produce no progress events.
        if (session.ready) {
            listener?.onBleEvent(
                LightBleEvent.WriteProgress(
                    session.device.address,
                    if (packet.withResponse) BleWriteStage.WAITING
                    else BleWriteStage.SUBMITTED_WITHOUT_RESPONSE
                )
            )
        }
        // Arms the next drain even after a with-response write, so the timeout check runs if no
        // completion arrives.
        scheduleDrain(session)
    }

    // Example: wake at now+30 ms gives a 30 ms delay; a wake time already passed gives 1 ms.
    private fun scheduleDrain(session: GattSession) {
        session.drainTask?.let(mainHandler::removeCallbacks)
        session.drainTask = schedule(
            session, (session.queue.wakeAt(SystemClock.uptimeMillis()) -
                SystemClock.uptimeMillis()).coerceAtLeast(1)
        ) { drainQueue(session) }
    }

    // Uses servers as the handler token, so the session's close removes the task. When the task
    // runs, it takes the lock and calls block only if that session is still current.
    private fun schedule(servers: GattSession, delay: Long, block: () -> Unit): Runnable {
        val task = object : Runnable {
            override fun run() {
                synchronized(this@NativeLightBleController) {
                    if (isCurrent(servers)) block()
                }
            }
        }
        mainHandler.postAtTime(
            task, servers, SystemClock.uptimeMillis() + delay.coerceAtLeast(0)
        )
        return task
    }

    // Current means not closed and still the exact object stored for its address.
    private fun isCurrent(session: GattSession): Boolean =
        !session.closed && sessions[session.device.address] === session

    // Acts only on the current session, so repeated failures report once. The session is removed
    // and closed before listeners hear WriteFailed and then FAILED.
    internal fun fail(session: GattSession, reason: String) {
        if (!isCurrent(session)) return
        sessions.remove(session.device.address)
        session.close()
        listener?.onBleEvent(LightBleEvent.WriteFailed(session.device.address, reason))
        val state = LightBleConnectionState.FAILED
        listener?.onBleEvent(LightBleEvent.StateChanged(session.device.address, state, reason))
    }

    // Writable means supporting either write with response or write without response.
    private val BluetoothGattCharacteristic.isWritable: Boolean
        get() = properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0 ||
            properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0

    // Each connection gets its own A3 session, encoder, queue and command state, so nothing
    // carries over to a reconnect.
    internal inner class GattSession(val device: LightBleDevice) {
        /**
         * Exists only when the profile has an A3 identity.
         */
        val a3 = device.profile.a3Identity?.let(::A3Session)
        /**
         * The built-in encoder is recreated per session; a custom encoder is shared by every
         * session.
         */
        val encoder = if (commandEncoder is BuiltInLightCommandEncoder)
            BuiltInLightCommandEncoder() else commandEncoder
        val queue = BleWriteQueue()
        val commandState = LtfaCommandState(device.profile)
        var gatt: BluetoothGatt? = null
        var writeCharacteristic: BluetoothGattCharacteristic? = null
        var notifyCharacteristic: BluetoothGattCharacteristic? = null
        var notifyDescriptor: BluetoothGattDescriptor? = null
        /**
         * ready is set by the delayed task in drainQueue, readyScheduled stops that task from
         * being scheduled twice, and closed makes isCurrent false for good.
         */
        var ready = false
        var readyScheduled = false
        var closed = false
        /**
         * The pending drain wakeup and the repeat loop; both are posted with this session as
         * token.
         */
        var drainTask: Runnable? = null
        var repeatTask: Runnable? = null
        private var a3TraceCount = 0

        /**
         * Logs only in debug builds for A3 sessions, at most 48 entries, with up to 256 bytes in
         * hex and the last five address characters.
         */
        fun a3Trace(event: String, bytes: ByteArray = ByteArray(0)) {
            if (!BuildConfig.DEBUG || a3 == null || a3TraceCount >= 48) return
            a3TraceCount++
            val hex = bytes.take(256).joinToString("") { "%02x".format(it.toInt() and 0xff) }
            Log.d("LumaA3", "target=${device.address.takeLast(5)} " +
                "$event size=${bytes.size} $hex")
        }

        @SuppressLint("MissingPermission")
        fun close() {
            // closed is set first, so any task already running sees the session as not current.
            closed = true; ready = false
            // Removes every task posted with this session as token, then drops queued packets.
            mainHandler.removeCallbacksAndMessages(this); queue.clear()
            // Removes this address from the A3 flows, so observers stop seeing status from a
            // closed link.
            a3Mutable.value = a3Mutable.value - device.address
            a3DetailsMutable.value = a3DetailsMutable.value - device.address
            runCatching { gatt?.close() }
            gatt = null; writeCharacteristic = null
            notifyCharacteristic = null; notifyDescriptor = null
        }
    }
}
