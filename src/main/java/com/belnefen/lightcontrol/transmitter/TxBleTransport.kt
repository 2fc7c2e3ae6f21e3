/*
 * Connects to a nearby BLE transmitter that advertises TxProtocol.service, checks its identity,
 * and then exchanges JSON requests with it through a TxChannel that writes to the command
 * characteristic and receives replies as notifications on the response characteristic.
 * discovered() fills the device list from scan results. connect() opens GATT and waits on the
 * `ready` deferred, which the callback chain completes in this order: connected → discoverServices
 * → requestMtu → identity read → notification descriptor write → channel created. All mutable
 * fields are used on the main looper, because callbacks are posted to `handler` and the suspend
 * functions run on Dispatchers.Main.immediate. The `generation` counter lets stale callbacks,
 * timeouts and awaiting coroutines detect that the session they started in has since ended.
 */
package com.belnefen.lightcontrol.transmitter

import android.bluetooth.BluetoothAdapter
import com.belnefen.lightcontrol.ble.BleScanState
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.text.Charsets
import org.json.JSONObject

class TxBleTransport(
    private val context: Context,
    private val adapter: BluetoothAdapter?
) {
    /**
     * GATT callbacks and list updates are funnelled through this main-looper handler, so the
     * fields below are read and written on the main thread without locks.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val state = MutableStateFlow(TxBleSnapshot())
    val snapshot: StateFlow<TxBleSnapshot> = state.asStateFlow()

    private var gatt: BluetoothGatt? = null
    private var command: BluetoothGattCharacteristic? = null
    private var response: BluetoothGattCharacteristic? = null
    private var channel: TxChannel? = null
    /**
     * Request ID of the one characteristic write in flight. While it is non-null, the channel's
     * write lambda refuses to start another write. onCharacteristicWrite or closeNow clears it.
     */
    private var currentWrite: Long? = null
    /**
     * Incremented by connect and by closeNow. Coroutines and delayed runnables capture it and give
     * up when it no longer matches.
     */
    private var generation = 0L
    /**
     * Starts at 20, is raised in onMtuChanged, and goes back to 20 in closeNow. It is passed to
     * TxChannel once, when the channel is built.
     */
    private var maximumWriteLength = 20
    /**
     * Completed in onDescriptorWrite once notifications are confirmed. closeNow fails it with its
     * message, which makes connect's await throw.
     */
    private var ready: CompletableDeferred<Unit>? = null
    /**
     * Stops a second identity read when both the failed-requestMtu path and onMtuChanged reach
     * readIdentity, or when onMtuChanged fires again.
     */
    private var identityReadStarted = false
    // Client Characteristic Configuration descriptor
    private val ccc = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    /**
     * A null scan record or null UUID list counts as no match through `!= true`. The return value
     * reports the match at once, while the list update happens later on the handler.
     */
    fun discovered(result: ScanResult): Boolean {
        if (result.scanRecord?.serviceUuids?.any { it.uuid == TxProtocol.service } != true) {
            return false
        }
        val device = TxBleDevice(
            address = result.device.address,
            name = result.scanRecord?.deviceName?.take(80) ?: "荧光棒发射器",
            rssi = result.rssi
        )
        // Any earlier entry with the same address is replaced, so the RSSI stays current. The list
        // is sorted strongest first and capped at 64, so a weaker 65th device is dropped.
        handler.post {
            val current = state.value.devices.filterNot { it.address == device.address }
            state.value = state.value.copy(
                devices = (current + device).sortedByDescending { it.rssi }.take(64)
            )
        }
        return true
    }

    /** The scan that feeds discovered(), as its screen runs it. */
    fun scanState(value: BleScanState) {
        state.value = state.value.copy(state = value)
    }

    fun clearDiscovered() {
        // Posted so it runs after any discovered() updates that are already queued.
        handler.post { state.value = state.value.copy(devices = emptyList()) }
    }

    suspend fun connect(address: String): TxState =
        withContext(Dispatchers.Main.immediate) {
            // Only addresses that are already in the scanned list are accepted.
            if (state.value.devices.none { it.address == address }) {
                throw IllegalArgumentException("请先搜索附近发射器")
            }
            // Ends any previous session, which bumps generation. The `++generation` that follows
            // then names this attempt.
            closeNow("正在重新连接")
            val expectedGeneration = ++generation
            val pending = CompletableDeferred<Unit>()
            ready = pending
            state.value = state.value.copy(
                address = address,
                status = "正在连接并校验发射器身份…"
            )
            try {
                // Uses autoConnect false with LE transport. Every later step arrives through
                // `callback`.
                gatt = adapter?.getRemoteDevice(address)
            ?.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
                if (gatt == null) throw IllegalStateException("蓝牙连接无法启动")
                // Waits up to 12 s for the callback chain to complete `pending`. A timeout, or a
                // failure from closeNow, throws here and is handled by the catch below.
                withTimeout(12_000) { pending.await() }
                // A close() or another connect() during the wait would have changed generation
                // even if `pending` completed.
                if (expectedGeneration != generation) {
                    throw IllegalStateException("发射器连接已改变")
                }
                // Set by identity() before notifications are enabled, so it is present once
                // `pending` has completed in this generation.
                val expectedIdentity = requireNotNull(state.value.identity)
                val payload = send("state")
                val parsed = TxState.parse(payload, expectedIdentity.deviceID)
                if (parsed.identity.productID != expectedIdentity.productID) {
                    throw IllegalStateException("发射器产品身份不一致")
                }
                parsed
            } catch (error: Exception) {
                // Only tears down the session if no newer connect or close has taken over, so a
                // late failure cannot close someone else's connection.
                if (expectedGeneration == generation) {
                    closeNow(error.message ?: "连接失败")
                }
                throw error
            }
        }

    suspend fun send(op: String, params: JSONObject = JSONObject()): JSONObject =
        withContext(Dispatchers.Main.immediate) {
            // Accepts only these six operations and throws IllegalArgumentException for any other.
            require(op in setOf("state", "control", "frame", "stop", "settings", "profile"))
            val activeChannel = channel ?: throw IllegalStateException("发射器未连接")
            val result = CompletableDeferred<ByteArray>()
            val expectedGeneration = generation
            // "stop" goes through the channel's own stop path. Every other op is sent as a UTF-8
            // JSON body of the form {"op":…, "params":…}.
            val requestID = if (op == "stop") {
                activeChannel.stop { outcome ->
                    outcome.fold(
                        onSuccess = result::complete,
                        onFailure = result::completeExceptionally
                    )
                }
            } else {
                activeChannel.request(
                    JSONObject().put("op", op).put("params", params).toString().toByteArray(),
                    result = { outcome ->
                        outcome.fold(
                            onSuccess = result::complete,
                            onFailure = result::completeExceptionally
                        )
                    }
                )
            }
            // Only reports the timeout if the same channel and generation are still live.
            // Otherwise the request has already been failed by closeNow.
            val timeout = Runnable {
                if (channel === activeChannel && generation == expectedGeneration) {
                    activeChannel.timedOut(requestID)
                }
            }
            // 5 s for frame and stop, 30 s for all other operations.
            val timeoutMilliseconds = if (op == "frame" || op == "stop") {
                5_000L
            } else {
                30_000L
            }
            handler.postDelayed(timeout, timeoutMilliseconds)
            try {
                try {
                    val data = result.await()
                    // The reply may have arrived just as the session was replaced, so it is
                    // rejected rather than returned from a different connection.
                    if (channel !== activeChannel || generation != expectedGeneration) {
                        throw IllegalStateException("连接已改变")
                    }
                    // Strict decoding: malformed UTF-8 throws a CharacterCodingException instead
                    // of being replaced with substitute characters.
                    val text = Charsets.UTF_8
                        .newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(data))
                        .toString()
                    // The parsed reply object is passed to txUnwrap, and its result is what send
                    // returns.
                    txUnwrap(JSONObject(text))
                } catch (error: CancellationException) {
                    if (
                        channel === activeChannel &&
                        activeChannel.activeID == requestID
                    ) {
                        closeNow("操作已取消，发射器已断开")
                    }
                    throw error
                }
            } finally {
                // Runs on success, failure and cancellation, so a timeout is never left queued
                // after send returns.
                handler.removeCallbacks(timeout)
            }
        }

    fun close() {
        // Runs closeNow directly when already on the main thread, and posts it otherwise, keeping
        // all state changes on the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            closeNow("已断开蓝牙")
        } else {
            handler.post { closeNow("已断开蓝牙") }
        }
    }

    private fun closeNow(message: String) {
        // generation is bumped first so that pending timeouts, awaiting send/connect calls and
        // posted callbacks all see the session as ended.
        generation += 1
        val disconnecting = gatt
        // Clearing gatt before disconnecting means callbacks caused by the disconnect fail the
        // `gatt === candidate` check in post() and are dropped.
        gatt = null
        command = null
        response = null
        currentWrite = null
        identityReadStarted = false
        maximumWriteLength = 20
        val closingChannel = channel
        channel = null
        closingChannel?.close()
        ready?.completeExceptionally(IllegalStateException(message))
        ready = null
        // Clears identity and address but keeps the discovered devices and the scan state.
        state.value = state.value.copy(identity = null, address = null, status = message)
        disconnecting?.let {
            // Each call is wrapped separately, so a failing disconnect still lets close run.
            runCatching { it.disconnect() }
            runCatching { it.close() }
        }
    }

    /**
     * Each override passes its body to post(), so it runs only for the current gatt. Any exception
     * thrown in a body ends the session through closeNow.
     */
    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(
            candidate: BluetoothGatt,
            status: Int,
            newState: Int
        ) = post(candidate) {
            // A non-success status or a disconnect at any stage throws, which closes the session.
            if (status != BluetoothGatt.GATT_SUCCESS ||
                newState == BluetoothProfile.STATE_DISCONNECTED) {
                throw IllegalStateException("发射器蓝牙已断开")
            }
            if (newState == BluetoothProfile.STATE_CONNECTED && !candidate.discoverServices()) {
                throw IllegalStateException("无法读取发射器服务")
            }
        }

        override fun onServicesDiscovered(candidate: BluetoothGatt, status: Int) = post(candidate) {
            check(status == BluetoothGatt.GATT_SUCCESS)
            // A non-null command means services were already handled, so a repeated discovery
            // result is ignored.
            if (command != null) return@post
            val service = candidate.getService(TxProtocol.service)
                ?: throw IllegalStateException("未找到原生发射器服务")
            command = service.getCharacteristic(TxProtocol.command)
            response = service.getCharacteristic(TxProtocol.response)
            val identity = service.getCharacteristic(TxProtocol.identity)
            // Requires write on command, notify on response and read on identity. A missing
            // characteristic has properties 0 and fails the check.
            val valid = ((command?.properties ?: 0) and BluetoothGattCharacteristic.PROPERTY_WRITE) != 0 &&
                ((response?.properties ?: 0) and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 &&
                ((identity?.properties ?: 0) and BluetoothGattCharacteristic.PROPERTY_READ) != 0
            if (!valid) {
                throw IllegalStateException("发射器控制通道不完整")
            }
            // Asks for an MTU of 185. If the request cannot start, the identity is read now.
            // Otherwise onMtuChanged continues the chain.
            if (!candidate.requestMtu(185)) {
                readIdentity(candidate)
            }
        }

        override fun onMtuChanged(candidate: BluetoothGatt, mtu: Int, status: Int) =
            post(candidate) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Subtracts the 3-byte ATT header and clamps to 20–512. For example, an MTU of
                    // 185 gives 182 and an MTU of 23 gives 20.
                    maximumWriteLength = (mtu - 3).coerceIn(20, 512)
                }
                // The identity is read even if the MTU change failed, because status only decides
                // whether the write length changes.
                if (!identityReadStarted) {
                    readIdentity(candidate)
                }
            }

        @Deprecated("Legacy Android callback")
        @Suppress("DEPRECATION")
        override fun onCharacteristicRead(
            candidate: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            // On API 33 and later the value-carrying overload below is used instead. The bytes are
            // copied on the callback thread before posting.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                val data = characteristic.value?.copyOf() ?: byteArrayOf()
                post(candidate) {
                    if (characteristic.uuid == TxProtocol.identity) {
                        identity(candidate, data, status)
                    }
                }
            }
        }

        override fun onCharacteristicRead(
            candidate: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
            status: Int
        ) {
            val data = value.copyOf()
            post(candidate) {
                if (characteristic.uuid == TxProtocol.identity) {
                    identity(candidate, data, status)
                }
            }
        }

        override fun onDescriptorWrite(
            candidate: BluetoothGatt,
            descriptor: BluetoothGattDescriptor,
            status: Int
        ) = post(candidate) {
            // Ignores any descriptor write other than the CCC descriptor of the response
            // characteristic.
            if (descriptor.uuid != ccc || descriptor.characteristic.uuid != TxProtocol.response) {
                return@post
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                throw IllegalStateException("发射器响应通知未确认")
            }
            // The channel is built only once per session, even if the descriptor write is
            // confirmed again.
            if (channel != null) return@post
            channel = TxChannel(
                maximumWriteLength = maximumWriteLength,
                write = { requestID, data ->
                    val characteristic = command
                    if (gatt !== candidate || characteristic == null || currentWrite != null) {
                        return@TxChannel false
                    }
                    currentWrite = requestID
                    val session = generation
                    handler.postDelayed({
                        if (gatt === candidate &&
                            generation == session &&
                            currentWrite == requestID) {
                            channel?.writeTimedOut(requestID)
                        }
                    }, 5_000)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        candidate.writeCharacteristic(
                            characteristic,
                            data,
                            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                        ) == BluetoothStatusCodes.SUCCESS
                    } else {
                        @Suppress("DEPRECATION")
                        run {
                            characteristic.value = data
                            characteristic.writeType =
                                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                            candidate.writeCharacteristic(characteristic)
                        }
                    }
                },
                fault = { closeNow(it.message ?: "发射器传输失败") }
            )
            state.value = state.value.copy(status = "蓝牙已连接，正在读取设备状态")
            // Lets connect resume and send its initial "state" request.
            ready?.complete(Unit)
            ready = null
        }

        override fun onCharacteristicWrite(
            candidate: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) = post(candidate) {
            if (characteristic.uuid != TxProtocol.command) return@post
            val active = currentWrite ?: return@post
            // currentWrite is cleared before the channel is told the write finished, so the
            // channel can start its next write from inside written().
            currentWrite = null
            channel?.written(active, status == BluetoothGatt.GATT_SUCCESS)
        }

        @Deprecated("Legacy Android callback")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(
            candidate: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic
        ) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                val data = characteristic.value?.copyOf() ?: byteArrayOf()
                post(candidate) {
                    if (characteristic.uuid == TxProtocol.response) {
                        // Notifications on the response characteristic are passed to the channel
                        // as raw bytes.
                        channel?.notified(data)
                    }
                }
            }
        }

        override fun onCharacteristicChanged(
            candidate: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray
        ) {
            val data = value.copyOf()
            post(candidate) {
                if (characteristic.uuid == TxProtocol.response) {
                    channel?.notified(data)
                }
            }
        }
    }

    private fun post(candidate: BluetoothGatt, body: () -> Unit) {
        handler.post {
            // Drops callbacks from any BluetoothGatt that is no longer current. Failures become
            // closeNow with the exception's message.
            if (gatt === candidate) {
                runCatching(body).onFailure { closeNow(it.message ?: "蓝牙会话失败") }
            }
        }
    }
    private fun readIdentity(candidate: BluetoothGatt) {
        // Called only from inside post() bodies, so these throws end the session rather than
        // escaping.
        check(!identityReadStarted)
        identityReadStarted = true
        val characteristic = candidate
            .getService(TxProtocol.service)
            ?.getCharacteristic(TxProtocol.identity)
            ?: throw IllegalStateException("发射器身份通道缺失")
        if (!candidate.readCharacteristic(characteristic)) {
            throw IllegalStateException("无法读取发射器身份")
        }
    }

    private fun identity(candidate: BluetoothGatt, data: ByteArray, status: Int) {
        // Rejects a failed read, an empty value, or a value larger than 4,096 bytes.
        if (status != BluetoothGatt.GATT_SUCCESS || data.isEmpty() || data.size > 4_096) {
            throw IllegalStateException("发射器身份读取失败")
        }
        val json = JSONObject(
            Charsets.UTF_8
                .newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(data))
                .toString()
        )
        val deviceIdentity = TxIdentity.parse(json)
        // connect reads this identity after `ready` completes, to parse the state and compare
        // product IDs.
        state.value = state.value.copy(identity = deviceIdentity)
        val target = requireNotNull(response)
        // Enables notifications locally and then writes the CCC descriptor. The device's
        // confirmation arrives in onDescriptorWrite, which builds the channel.
        if (!candidate.setCharacteristicNotification(target, true)) {
            throw IllegalStateException("无法订阅发射器响应")
        }
        val descriptor = target.getDescriptor(ccc)
            ?: throw IllegalStateException("发射器通知配置缺失")
        val enabled = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            candidate.writeDescriptor(
                descriptor,
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            ) == BluetoothStatusCodes.SUCCESS
        } else {
            @Suppress("DEPRECATION")
            run {
                descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                candidate.writeDescriptor(descriptor)
            }
        }
        if (!enabled) {
            throw IllegalStateException("无法配置发射器通知")
        }
    }
}
