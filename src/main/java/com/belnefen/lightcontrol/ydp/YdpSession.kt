/*
 * Keeps one Bluetooth LE link to a device that uses a JSON request-and-reply protocol over a
 * custom GATT service, and publishes what the device reports as a state flow. connect() opens the
 * link. The GATT callbacks, moved onto the main thread, then discover services, ask for a larger
 * MTU and subscribe to telemetry, and the session becomes ready once that subscription is
 * confirmed. request() sends one command at a time under a mutex and matches the reply by id.
 * Incoming notifications arrive either as whole JSON or as numbered fragments, and their section
 * objects are merged into the state. A generation counter rises on every connect and disconnect,
 * so delayed jobs, callbacks and replies from an older link are ignored.
 */
package com.belnefen.lightcontrol.ydp

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import com.belnefen.lightcontrol.ble.LightBleConnectionState
import com.belnefen.lightcontrol.ble.LightBleEvent
import com.belnefen.lightcontrol.protocol.LightCommand
import com.belnefen.lightcontrol.protocol.LightMode
import com.belnefen.lightcontrol.protocol.LightProtocolProfile
import com.belnefen.lightcontrol.protocol.LightRgbColor
import com.belnefen.lightcontrol.protocol.LightWriteType

import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlin.math.roundToInt

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

import org.json.JSONArray
import org.json.JSONObject

/**
 * The lint suppression covers every Bluetooth call in the class. A SecurityException inside a
 * posted callback is caught by current() and ends the link through fail().
 */
@SuppressLint("MissingPermission")
class YdpSession(
    private val context: Context,
    private val device: BluetoothDevice,
    val name: String,
    private val onDirectControl: () -> Unit = {},
    private val event: (LightBleEvent) -> Unit
) {
    // SupervisorJob keeps one failed launch from cancelling its siblings. Main.immediate puts
    // these coroutines on the same thread as the handler posts, so most of the mutable fields
    // below are only touched from the main thread.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val handler = Handler(Looper.getMainLooper())
    private var gatt: BluetoothGatt? = null
    private var firmwareController: YdpFirmwareController? = null
    // The controller is created on first access and then reused. close() closes it only if it was
    // ever created.
    val firmware: YdpFirmwareController
        get() = firmwareController ?: YdpFirmwareController(
            this,
            File(context.filesDir, "FirmwareDiagnostics")
        ).also { firmwareController = it }
    // This is internal, so other code in the package can write the state directly.
    internal val mutable = MutableStateFlow(
        YdpState(device.address, name)
    )
    val state: StateFlow<YdpState> = mutable.asStateFlow()
    private val mutex = Mutex()
    // 23 is the default BLE ATT MTU. It is replaced by the negotiated value, clamped to 23..517,
    // and it drives firmwareChunkSize.
    private var mtu = 23
    // A job or id that captured an older value sees the mismatch and does nothing.
    internal var generation = 0L
        private set
    // Once this is set, connect() returns false and every posted callback is dropped.
    private var closed = false
    // This holds the newest streamed arguments that are not yet sent. Null means nothing is
    // waiting, and it also ends the stream loop.
    private var latestColor: JSONObject? = null
    private var latestOperation = "light.color"
    private var colorJob: Job? = null
    private var refreshJob: Job? = null
    // Partial messages are keyed by message id. There are at most 12, and an entry idle for more
    // than 8 s is pruned on the next fragment.
    private val fragments = LinkedHashMap<Int, Fragments>()
    // This stops a second subscription when both onMtuChanged and the 1.5 s fallback call
    // enableNotifications(). connect() resets it.
    internal var notifyStarting = false
        private set
    // This holds the id, op and completion of the one request waiting for a reply. There is only
    // one because request() holds the mutex while it waits.
    private var pending: Triple<String, String, CompletableDeferred<JSONObject>>? = null
    // This holds the characteristic and completion of the one write waiting for
    // onCharacteristicWrite. A second write is refused while it is set.
    private var written: Pair<UUID, CompletableDeferred<Unit>>? = null
    // It is never reset, so ids stay unique even inside one generation.
    private var requestNumber = 0L

    val address: String get() = device.address
    val connectionGeneration: Long get() = generation

    // The generation is bumped before the old gatt closes, so its late callbacks and timers are
    // ignored. Connect uses autoConnect=false over LE. It returns false when the session is closed
    // or connectGatt threw or gave null.
    fun connect(): Boolean {
        if (closed) return false; generation++; gatt?.close(); fragments.clear(); notifyStarting = false
        mutable.value = mutable.value.copy(connected = false, ready = false, sectionReadAt = emptyMap(), error = "")
        event(LightBleEvent.StateChanged(address, LightBleConnectionState.CONNECTING, "正在连接 $name"))
        gatt = runCatching { device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE) }.getOrNull()
        val captured = generation
        // Example: captured is 3. If any disconnect raises the generation to 4 within 15 s, the
        // watchdog does nothing. Otherwise a link that is still not ready fails.
        scope.launch { delay(15_000L); if (generation == captured && !state.value.ready) fail("YDP 通道连接超时") }
        // fail() raises the generation again, so the watchdog launched above becomes a no-op.
        if (gatt == null) fail("无法建立 YDP 连接")
        return gatt != null
    }

    // Runs GATT callbacks on the main thread, ignoring callbacks from stale connections.
    private fun current(link: BluetoothGatt, action: () -> Unit) {
        // The identity check drops events from a link that was replaced or closed. Any exception
        // thrown by the action tears the link down with fail().
        handler.post {
            if (closed || gatt !== link) return@post
            runCatching(action).onFailure { fail("设备通道处理失败，请确认蓝牙权限后重新连接") }
        }
    }
    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(link: BluetoothGatt, status: Int, newState: Int) = current(link) {
            when {
                // A non-success status fails whatever newState is, so an error disconnect reports
                // FAILED and not only DISCONNECTED.
                status != BluetoothGatt.GATT_SUCCESS -> fail("蓝牙连接失败（$status）")
                newState == BluetoothProfile.STATE_CONNECTED -> {
                    mutable.value = state.value.copy(connected = true)
                    event(LightBleEvent.StateChanged(address, LightBleConnectionState.DISCOVERING_SERVICES))
                    if (!link.discoverServices()) fail("无法发现 YDP 服务")
                }
                newState == BluetoothProfile.STATE_DISCONNECTED -> disconnectState("设备已断开")
            }
        }
        override fun onServicesDiscovered(link: BluetoothGatt, status: Int) = current(link) {
            // All four characteristics must exist. The info characteristic is not required.
            val ready = status == BluetoothGatt.GATT_SUCCESS && listOf(control, telemetry, updateControl, updateData).all { characteristic(it) != null }
            if (!ready) return@current fail("设备未提供完整 YDP 通道")
            event(LightBleEvent.StateChanged(address, LightBleConnectionState.INITIALIZING, "正在开启设备状态通知"))
            // If the MTU request is refused, the subscription starts now. Otherwise onMtuChanged
            // starts it, and the 1.5 s timer covers a callback that never comes.
            if (!link.requestMtu(247)) enableNotifications() else {
                val captured = generation
                scope.launch { delay(1_500); if (generation == captured) enableNotifications() }
            }
        }
        // A failed MTU exchange keeps the previous mtu, but the subscription still goes ahead.
        override fun onMtuChanged(link: BluetoothGatt, value: Int, status: Int) = current(link) { if (status == BluetoothGatt.GATT_SUCCESS) mtu = value.coerceIn(23, 517); enableNotifications() }
        override fun onDescriptorWrite(link: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) = current(link) {
            // Only the CCCD write on telemetry counts here. Other descriptor writes are ignored.
            if (descriptor.uuid != cccd || descriptor.characteristic.uuid != telemetry) return@current
            if (status != BluetoothGatt.GATT_SUCCESS) return@current fail("设备状态通知开启失败")
            mutable.value = state.value.copy(ready = true, error = "")
            event(LightBleEvent.StateChanged(address, LightBleConnectionState.READY))
            // Ready triggers a full read of every section. Any earlier refresh is cancelled first.
            refreshJob?.cancel(); refreshJob = scope.launch { runCatching { refresh() }.onFailure { showError(it) } }
        }
        override fun onCharacteristicChanged(link: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) = current(link) {
            if (characteristic.uuid == telemetry || characteristic.uuid == info) accept(value)
        }
        @Deprecated("Legacy Android callback")
        override fun onCharacteristicChanged(link: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // Android 13 and later calls the three-argument overload instead. The value is copied
            // right away because the characteristic's shared value can change before the posted
            // action runs.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                @Suppress("DEPRECATION")
                val value = characteristic.value?.copyOf() ?: return
                current(link) {
                    if (characteristic.uuid == telemetry || characteristic.uuid == info) accept(value)
                }
            }
        }
        override fun onCharacteristicWrite(link: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) = current(link) {
            // Confirmations for another characteristic are ignored. A failing status resumes
            // writePacket() with an exception.
            val active = written?.takeIf { it.first == characteristic.uuid } ?: return@current
            if (status == BluetoothGatt.GATT_SUCCESS) active.second.complete(Unit)
            else active.second.completeExceptionally(IllegalStateException("蓝牙写入失败（$status）"))
        }
    }

    // The flag is set before the checks, so at most one attempt runs per connect. Each failure
    // ends the link through fail().
    internal fun enableNotifications() {
        if (notifyStarting || closed) return; notifyStarting = true
        val link = gatt ?: return
        val characteristic = characteristic(telemetry) ?: return
        val descriptor = characteristic.getDescriptor(cccd) ?: return fail("YDP 状态通知缺少描述符")
        if (!link.setCharacteristicNotification(characteristic, true)) return fail("系统拒绝开启状态通知")
        // Notification is preferred when the characteristic supports it. Otherwise indication is
        // used.
        val value = if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE else BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        // From API 33 writeDescriptor takes the value and returns a status code. Before that, the
        // value goes on the descriptor and the call returns a boolean.
        val accepted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) link.writeDescriptor(descriptor, value) == BluetoothGatt.GATT_SUCCESS
        else { @Suppress("DEPRECATION") descriptor.value = value; @Suppress("DEPRECATION") link.writeDescriptor(descriptor) }
        if (!accepted) fail("系统拒绝订阅设备状态")
    }

    // This gives null when there is no link, or the service or characteristic is missing.
    private fun characteristic(id: UUID) = gatt?.getService(service)?.getCharacteristic(id)
    suspend fun request(op: String, args: JSONObject = JSONObject(), expectedSelection: Long? = null): JSONObject =
        withContext(Dispatchers.Main.immediate) {
            // The revision is captured before the lock, so a change while the call waits for the
            // mutex rejects it at the check below.
            val selection = expectedSelection ?: controlSelectionRevision
            mutex.withLock {
                check(state.value.ready) { "设备已不可用" }
                check(selection == controlSelectionRevision) { "操作对象已变化" }
                // Example id: "and-3-17". process() drops any reply with an "and-" id that is not
                // the pending one, so replies to abandoned requests are ignored.
                val id = "and-$generation-${++requestNumber}"
                // The envelope is protocol version 1, and process() ignores messages with any
                // other "v".
                val payload = JSONObject().put("v", 1).put("id", id).put("op", op).put("args", args).toString().toByteArray(Charsets.UTF_8)
                val completion = CompletableDeferred<JSONObject>()
                pending = Triple(id, op, completion)
                try {
                    writePacket(control, payload, true)
                    // A reply that never comes is an ack timeout, shown like any other failure.
                    try { withTimeout(10_000L) { completion.await() } } catch (_: TimeoutCancellationException) { throw YdpAckTimeout() }
                } finally {
                    // The field is cleared only if it still belongs to this call, so a later
                    // request's entry is kept.
                    if (pending?.third === completion) pending = null
                }
            }
        }
    // Writes one packet and waits until the stack confirms it through onCharacteristicWrite.
    private suspend fun writePacket(id: UUID, bytes: ByteArray, response: Boolean) {
        val link = gatt ?: error("设备已断开")
        val characteristic = characteristic(id) ?: error("设备通道不可用")
        // Only one write may be in flight. The callers hold the mutex, so this is a guard rather
        // than a wait.
        check(written == null) { "设备写入通道忙" }
        val type = if (response) BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT else BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        val flag = if (response) BluetoothGattCharacteristic.PROPERTY_WRITE else BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
        // The characteristic must advertise the property for the chosen write type.
        check(characteristic.properties and flag != 0) { "设备通道不支持所需写入方式" }
        val completion = CompletableDeferred<Unit>(); written = id to completion
        try {
            val accepted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) link.writeCharacteristic(characteristic, bytes, type) == BluetoothGatt.GATT_SUCCESS
            else { @Suppress("DEPRECATION") characteristic.writeType = type; @Suppress("DEPRECATION") characteristic.value = bytes; @Suppress("DEPRECATION") link.writeCharacteristic(characteristic) }
            if (!accepted) throw IllegalStateException("系统拒绝设备写入")
            try {
                withTimeout(10_000L) { completion.await() }
            } catch (failure: Exception) {
                // A real cancellation of the caller passes through unchanged. A timeout or a
                // failed status counts as a broken link: it disconnects if this link is still
                // current, and a timeout becomes YdpAckTimeout.
                if (failure is CancellationException && failure !is TimeoutCancellationException) throw failure
                if (gatt === link) disconnectState("蓝牙写入未确认，请重新连接")
                throw if (failure is TimeoutCancellationException) YdpAckTimeout() else failure
            }
        } finally { if (written?.second === completion) written = null }
    }
    // This needs a ready session in update mode. The write type is with-response when the
    // characteristic supports it, and writePacket() waits for confirmation either way.
    suspend fun writeFirmwareChunk(offset: Int, bytes: ByteArray) = withContext(Dispatchers.Main.immediate) { mutex.withLock {
        check(state.value.ready && state.value.updating) { "升级连接已经中断" }
        val characteristic = characteristic(updateData) ?: error("升级数据通道不可用")
        // 4-byte little-endian offset followed by the chunk data
        val payload = ByteArray(4 + bytes.size)
        // Example: offset 0x00012345 gives the bytes 45 23 01 00 before the data.
        for (index in 0 until 4) payload[index] = (offset ushr (index * 8)).toByte()
        bytes.copyInto(payload, 4)
        writePacket(updateData, payload, characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0)
    } }
    // 7 is the 3-byte ATT write header plus the 4-byte offset. Example: mtu 247 gives 240, mtu 23
    // gives 16, and mtu 517 gives 510, clamped to 240.
    val firmwareChunkSize: Int get() = (mtu - 7).coerceIn(16, 240)
    // The section's own fields, stored and stamped as read: callers take the reply as the section.
    suspend fun read(section: String): JSONObject =
        withContext(Dispatchers.Main.immediate) { ReadSection(section, this@YdpSession)() }
    // Sections are read one after another in this order. The first failure propagates and skips
    // the rest.
    suspend fun refresh() { for (section in listOf("update", "device", "light", "audio", "power", "settings", "input", "bridge", "ble")) read(section) }
    // A "transport_timeout" rejection is retried once after 100 ms, but only if the link and the
    // selection revision did not change. Otherwise it throws CancellationException, which
    // showError() ignores.
    suspend fun startAudio(effect: String): JSONObject {
        val captured = generation
        val args = JSONObject().put("effect", effect).put("persist", false)
        return try { request("audio.effect", args) } catch (failure: YdpDeviceRejection) {
            if (failure.code != "transport_timeout") throw failure
            val selection = controlSelectionRevision
            delay(100)
            if (captured != generation || selection != controlSelectionRevision) throw CancellationException("声控选择已变化")
            request("audio.effect", args)
        }
    }
    // A new refresh starts only when none is running.
    fun refreshAsync() { if (refreshJob?.isActive != true) refreshJob = scope.launch { runCatching { refresh() }.onFailure { showError(it) } } }
    // This sends and forgets. A failure only lands in the state's error text.
    fun mutate(op: String, args: JSONObject = JSONObject()) { scope.launch { runCatching { request(op, args) }.onFailure { showError(it) } } }
    fun setUpdating(value: Boolean, phase: String = state.value.phase, progress: Float = state.value.progress) {
        // Entering update mode drops streamed values and section reads, so they do not queue for
        // the mutex during the update.
        if (value) { cancelColors(); refreshJob?.cancel() }
        mutable.value = state.value.copy(updating = value, phase = phase, progress = progress)
    }
    fun showError(failure: Throwable) { if (failure is CancellationException) return; mutable.value = state.value.copy(error = failure.message ?: "设备操作未完成") }
    // It returns false when the device reports a control lock, and for SetSpeed. Color and
    // brightness are streamed without persisting, while effect and power-off are sent at once.
    fun submit(command: LightCommand): Boolean {
        if (state.value.controlLock != null) return false
        when (command) {
            is LightCommand.SetColor -> {
                val c = command.color.clamped()
                // Brightness 0..100 is scaled to level 0..255. For example, 100 gives 255 and 40
                // gives 102.
                stream("light.color", JSONObject().put("rgb", JSONArray(listOf(c.red, c.green, c.blue))).put("level", (command.brightness.coerceIn(0, 100) * 2.55).roundToInt()).put("persist", false))
            }
            is LightCommand.SetBrightness -> stream("light.brightness", JSONObject().put("value", command.brightness.coerceIn(0, 100)).put("persist", false))
            is LightCommand.SetEffect -> mutate("light.effect", JSONObject().put("effect", command.effectKey))
            is LightCommand.SetSpeed -> {
                return false
            }
            is LightCommand.TurnOff -> { cancelColors(); mutate("light.power", JSONObject().put("on", false)) }
        }
        return true
    }
    // A request that is already sent is not recalled. The stream loop stops at its next check.
    fun cancelColors() { latestColor = null }
    // Coalesces rapid updates: only the latest pending value is sent after each throttle interval.
    private fun stream(op: String, args: JSONObject) {
        // The op is shared too. Example: a color then a brightness within 70 ms sends only the
        // brightness request.
        latestColor = args; latestOperation = op
        if (colorJob?.isActive != true) colorJob = scope.launch {
            while (latestColor != null) {
                delay(70L)
                // This exits if cancelColors() cleared the value during the delay.
                val next = latestColor ?: return@launch
                val operation = latestOperation
                // The value is cleared before the request, so values that arrive while it waits
                // for the reply are sent on the next pass. Each pass therefore takes 70 ms plus
                // the reply time.
                latestColor = null
                runCatching { request(operation, next) }.onFailure { showError(it) }
            }
        }
    }
    fun effectColor(effect: String, color: LightRgbColor, persist: Boolean): Boolean {
        if (state.value.controlLock != null) return false
        // The effect must appear in the light section's effect_color_supported_effects. If the
        // list is missing, the call returns false.
        val supported = state.value.section("light").optJSONArray("effect_color_supported_effects") ?: return false
        if ((0 until supported.length()).none { supported.optString(it) == effect }) return false
        val c = color.clamped()
        val args = JSONObject().put("effect", effect).put("rgb", JSONArray(listOf(c.red, c.green, c.blue))).put("persist", persist)
        // A persisted color is sent at once. Otherwise it is coalesced with the other streamed
        // values.
        if (persist) { cancelColors(); mutate("light.effect.color", args) } else stream("light.effect.color", args)
        return true
    }
    var controlSelectionRevision = 0L
        private set
    fun commitAsync(command: LightCommand, expectedSelection: Long = controlSelectionRevision) { scope.launch { runCatching { commit(command, expectedSelection) }.onFailure { showError(it) } } }
    // If the selection changed, this returns silently. cancelColors() first keeps a queued
    // streamed value from being sent after the persisted one. Commands other than color and
    // brightness are ignored.
    suspend fun commit(command: LightCommand, expectedSelection: Long = controlSelectionRevision) {
        if (expectedSelection != controlSelectionRevision) return
        cancelColors()
        when (command) {
            is LightCommand.SetColor -> {
                val c = command.color.clamped()
                request("light.color", JSONObject().put("rgb", JSONArray(listOf(c.red, c.green, c.blue))).put("level", (command.brightness.coerceIn(0, 100) * 2.55).roundToInt()).put("persist", true), expectedSelection)
            }
            is LightCommand.SetBrightness -> request("light.brightness", JSONObject().put("value", command.brightness.coerceIn(0, 100)).put("persist", true), expectedSelection)
            else -> Unit
        }
    }

    private fun accept(bytes: ByteArray) {
        // Oversized packets are dropped. A packet that starts with '{' but does not parse falls
        // through to fragment handling.
        if (bytes.size > 32_768) return
        if (bytes.firstOrNull() == '{'.code.toByte()) {
            runCatching { JSONObject(String(bytes, Charsets.UTF_8)) }.getOrNull()?.let { process(it); return }
        }
        if (bytes.size < 5) return
        val now = SystemClock.elapsedRealtime(); fragments.entries.removeAll { now - it.value.updated > 8_000 }
        // Fragment header: message id (little-endian 16-bit), part index, part count
        val messageId = bytes[0].toInt() and 255 or ((bytes[1].toInt() and 255) shl 8)
        val index = bytes[2].toInt() and 255; val count = bytes[3].toInt() and 255
        if (count !in 1..64 || index >= count) return
        val existing = fragments[messageId]
        // If a part disagrees with the part count already seen, the whole message is discarded.
        if (existing != null && existing.parts.size != count) { fragments.remove(messageId); return }
        // When 12 messages are in progress, the one idle longest is evicted to make room.
        if (existing == null && fragments.size >= 12) fragments.entries.minByOrNull { it.value.updated }?.let { fragments.remove(it.key) }
        val fragment = existing ?: Fragments(Array(count) { null }, now).also { fragments[messageId] = it }
        fragment.parts[index] = bytes.copyOfRange(4, bytes.size)
        fragment.updated = now
        if (fragment.parts.sumOf { it?.size ?: 0 } > 32_768) { fragments.remove(messageId); return }
        if (fragment.parts.all { it != null }) {
            fragments.remove(messageId)
            // Parts are joined in index order, whatever order they arrived in.
            val whole = fragment.parts.fold(ByteArray(0)) { acc, item -> acc + item!! }
            runCatching { JSONObject(String(whole, Charsets.UTF_8)) }.getOrNull()?.let(::process)
        }
    }

    private fun process(json: JSONObject) {
        // A message without "v" is accepted; only a different version is dropped.
        if (json.has("v") && json.optInt("v") != 1) return
        val active = pending?.takeIf { json.optString("id") == it.first }
        // Replies from this app that are not pending are dropped whole, including any section
        // data. Pushes from the device without such an id are still merged.
        if (active == null && json.optString("id").startsWith("and-")) return
        // A reply for the wrong op fails the request and its sections are not applied.
        if (active != null && json.has("op") && json.optString("op") != active.second) {
            active.third.completeExceptionally(IllegalStateException("设备回执操作不匹配"))
            return
        }
        val changed = state.value.sections.toMutableMap(); val timestamps = state.value.sectionReadAt.toMutableMap()
        for (section in sections) json.optJSONObject(section)?.let {
            // Each section is copied through its text, so the state never shares the parsed
            // object.
            changed[section] = JSONObject(it.toString())
            timestamps[section] = SystemClock.elapsedRealtime()
        }
        mutable.value = state.value.copy(sections = changed, sectionReadAt = timestamps)
        // While the device reports a control lock, pending streamed values are dropped.
        if (state.value.controlLock != null) cancelColors()
        active?.let {
            // Only a boolean true "ok" completes the request. A missing or false value rejects it
            // with the device's "error" text.
            if (json.opt("ok") == true) it.third.complete(json)
            else it.third.completeExceptionally(YdpDeviceRejection(json.optString("error", "设备未确认操作")))
        }
    }

    // The pending request and write are completed with the reason, so suspended callers resume
    // with an exception. sectionReadAt is cleared, but the last known sections are kept.
    private fun disconnectState(reason: String) {
        generation++; gatt?.close(); gatt = null; cancelColors(); colorJob?.cancel(); refreshJob?.cancel(); fragments.clear()
        pending?.third?.completeExceptionally(IllegalStateException(reason)); written?.second?.completeExceptionally(IllegalStateException(reason))
        pending = null; written = null
        mutable.value = state.value.copy(connected = false, ready = false, sectionReadAt = emptyMap(), error = reason)
        event(LightBleEvent.StateChanged(address, LightBleConnectionState.DISCONNECTED, reason))
    }
    // This emits DISCONNECTED from disconnectState() and then FAILED.
    private fun fail(reason: String) { disconnectState(reason); event(LightBleEvent.StateChanged(address, LightBleConnectionState.FAILED, reason)) }
    // gatt is cleared at once, so the later STATE_DISCONNECTED callback no longer matches and is
    // dropped.
    fun disconnect() { runCatching { gatt?.disconnect() }; disconnectState("设备已断开") }
    // closed is set first so new connects and callbacks are refused. The scope is cancelled last,
    // so the session cannot be reused.
    fun close() { closed = true; firmwareController?.close(); disconnect(); scope.cancel() }

    // parts has one slot per announced part. updated is the time of the last part, used for the 8
    // s pruning and for eviction.
    private data class Fragments(val parts: Array<ByteArray?>, var updated: Long)
    companion object {
        /**
         * The index fills the 4 hex digits after "7d2a". For example, 2 gives "7d2a0002-…".
         */
        fun uuid(index: Int) = UUID.fromString(String.format("7d2a%04x-6f67-4f75-9a6f-75616f677561", index))
        val service: UUID = uuid(1)
        val control: UUID = uuid(2)
        val telemetry: UUID = uuid(3)
        val info: UUID = uuid(4)
        val updateControl: UUID = uuid(5)
        val updateData: UUID = uuid(6)
        /**
         * Only these keys are merged from incoming messages; other top-level keys are ignored.
         */
        val sections = listOf("device", "light", "audio", "power", "input", "bridge", "ble", "settings", "update")
        val profile = LightProtocolProfile(
            key = "belnefen_ydp",
            commandKey = "belnefen_ydp",
            label = "夭光应援设备",
            lightMode = LightMode.SINGLE,
            serviceUuid = service,
            writeCharacteristics = listOf(control),
            notifyCharacteristicUuids = listOf(control),
            contains = listOf("Belnefen-Lightstick", "BELNEFEN"),
            manufacturerKeywords = listOf("YDP"),
            writeType = LightWriteType.WITH_RESPONSE,
            supportsEffects = true
        )
        /**
         * This is the standard Client Characteristic Configuration Descriptor (0x2902) written to
         * enable notifications.
         */
        val cccd: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
