/*
 * Drives a BLE link from connection to a working write queue, and passes notifications back to the
 * controller. Each callback runs its body through controller.onCurrentGatt, which supplies the
 * session, and every error goes to controller.fail. The steps run in order: connect, then an MTU
 * request for A3 sessions and the two CRC32 frame templates, then service discovery, then finding
 * the write characteristic. A3 sessions subscribe to a status notification and queue state and
 * layout queries once that subscription write completes. Other sessions queue their init payloads
 * at once. Each confirmed write acknowledges the queue and sends the next item.
 */
package com.belnefen.lightcontrol.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.os.Build
import com.belnefen.lightcontrol.protocol.A3Channel
import com.belnefen.lightcontrol.protocol.A3Payload
import com.belnefen.lightcontrol.protocol.BinMusicHandshake
import com.belnefen.lightcontrol.protocol.EncodedLightCommand
import com.belnefen.lightcontrol.protocol.LightWriteType
import java.util.UUID

internal class GattCallback(
    private val controller: NativeLightBleController,
) : BluetoothGattCallback() {
    @SuppressLint("MissingPermission")
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        controller.onCurrentGatt(gatt) { session ->
            if (status != BluetoothGatt.GATT_SUCCESS) {
                // A non-success status fails the session whatever newState is, so a disconnect
                // that carries an error status goes to fail and not to the removal branch below.
                controller.fail(session, "GATT status=$status")
                return@onCurrentGatt
            }
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    controller.listener?.onBleEvent(
                        LightBleEvent.StateChanged(session.device.address, LightBleConnectionState.DISCOVERING_SERVICES),
                    )
                    if (session.a3 != null) {
                        // A rejected MTU request falls back to discovering services directly.
                        if (!gatt.requestMtu(256) && !gatt.discoverServices()) {
                            controller.fail(session, "无法发现蓝牙服务")
                        }
                    } else if (session.device.profile.controlTemplate?.type in setOf("sequence_crc32_v1", "ltfa86_frame_crc32_v1")) {
                        // The CRC32 frame templates get no fallback like A3 does: a refused
                        // request fails the session, and discovery waits for onMtuChanged.
                        if (!gatt.requestMtu(80)) {
                            controller.fail(session, "设备无法协商控制帧长度")
                        }
                    } else if (!gatt.discoverServices()) {
                        controller.fail(session, "无法发现蓝牙服务")
                    }
                }

                BluetoothProfile.STATE_DISCONNECTED -> {
                    // The session leaves the controller's map before it is closed and before
                    // DISCONNECTED is reported.
                    controller.sessions.remove(session.device.address)
                    session.close()
                    controller.listener?.onBleEvent(
                        LightBleEvent.StateChanged(session.device.address, LightBleConnectionState.DISCONNECTED),
                    )
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        controller.onCurrentGatt(gatt) { session ->
            if (session.a3 != null) {
                // The budget is the negotiated MTU minus 4, with a floor of 20. For example, mtu
                // 256 gives 252, mtu 23 gives 19 raised to 20, and a failed negotiation also gives
                // 20.
                session.a3?.budget = if (status == BluetoothGatt.GATT_SUCCESS) {
                    (mtu - 4).coerceAtLeast(20)
                } else {
                    20
                }
                if (!gatt.discoverServices()) {
                    controller.fail(session, "无法发现蓝牙服务")
                }
            } else if (session.device.profile.controlTemplate?.type in setOf("sequence_crc32_v1", "ltfa86_frame_crc32_v1")) {
                // These templates need an MTU of at least 40, so the default ATT MTU of 23 or a
                // failed request ends the session before discovery. Sessions on any other template
                // pass through this callback without starting discovery.
                if (status != BluetoothGatt.GATT_SUCCESS || mtu < 40) controller.fail(session, "设备控制帧长度不足")
                else if (!gatt.discoverServices()) {
                    controller.fail(session, "无法发现蓝牙服务")
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        controller.onCurrentGatt(gatt) { session ->
            if (status != BluetoothGatt.GATT_SUCCESS) {
                controller.fail(session, "Service discovery failed: $status")
                return@onCurrentGatt
            }
            // Once a write characteristic is set, a repeated discovery callback returns here and
            // does not queue the init sequence a second time.
            if (session.writeCharacteristic != null) return@onCurrentGatt
            // Only sequence_crc32_v1 is checked. The requiredService UUID must exist as a service,
            // and requiredNotify must be a characteristic inside the profile's serviceUuid
            // service. A missing or unparseable UUID gives false, and any other template, or no
            // template, gives true.
            val required = session.device.profile.controlTemplate?.let {
                if (it.type != "sequence_crc32_v1") return@let null
                val serviceId = (it.defaults["requiredService"] as String?)?.let { raw ->
                    runCatching { UUID.fromString(raw) }.getOrNull()
                }
                val notifyId = (it.defaults["requiredNotify"] as String?)?.let { raw ->
                    runCatching { UUID.fromString(raw) }.getOrNull()
                }
                serviceId != null && 
                    gatt.getService(serviceId) != null &&
                    notifyId != null &&
                    gatt.getService(session.device.profile.serviceUuid)?.getCharacteristic(notifyId) != null
            } ?: true
            if (!required) {
                controller.fail(session, "设备身份与获取的协议不匹配，未发送控制命令")
                return@onCurrentGatt
            }
            val writeCharacteristic = controller.findWriteCharacteristic(gatt.services, session.device.profile)
            if (writeCharacteristic == null) {
                controller.fail(session, "Write characteristic not found.")
                return@onCurrentGatt
            }
            session.writeCharacteristic = writeCharacteristic
            controller.listener?.onBleEvent(
                LightBleEvent.StateChanged(session.device.address, LightBleConnectionState.INITIALIZING),
            )
            // A3 sessions queue nothing here. They first turn on notifications through the
            // standard Client Characteristic Configuration descriptor, and the queries follow in
            // onDescriptorWrite.
            if (session.a3 != null) {
                val notify = gatt.getService(A3Channel.service)
                    ?.getCharacteristic(A3Channel.notify)
                val descriptor = notify?.getDescriptor(
                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                )
                // setCharacteristicNotification only turns on delivery on the phone. The
                // descriptor write below is what asks the device to send.
                if (notify == null || descriptor == null || !gatt.setCharacteristicNotification(notify, true)) {
                    controller.fail(session, "设备缺少 A3 状态通道，未发送控制命令")
                    return@onCurrentGatt
                }
                session.notifyCharacteristic = notify
                session.notifyDescriptor = descriptor
                // From Android 13 on, writeDescriptor takes the value and returns a status code.
                // Older releases need the value set on the descriptor first and return a boolean.
                // Any exception counts as false.
                val subscribed = runCatching {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        gatt.writeDescriptor(
                            descriptor,
                            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                        ) == BluetoothGatt.GATT_SUCCESS
                    } else {
                        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        gatt.writeDescriptor(descriptor)
                    }
                }.getOrDefault(false)
                if (!subscribed) controller.fail(session, "无法订阅设备状态")
                // The callback returns even when subscribing succeeds, because onDescriptorWrite
                // continues A3 setup.
                return@onCurrentGatt
            }
            // A null result means the profile's write type can't be used on this session, so
            // nothing is queued.
            val writeType = controller.resolvedWriteType(session, session.device.profile.writeType)
            if (writeType == null) {
                controller.fail(session, "设备不支持协议要求的写入方式")
                return@onCurrentGatt
            }
            val configHandshake = BinMusicHandshake.forProfile(
                session.device.profile,
                session.device.displayName,
            )
            // A handshake built from the profile and display name goes first, then the profile's
            // own init payloads. listOfNotNull drops the handshake when forProfile returns null.
            val initPayloads = listOfNotNull(configHandshake) + session.device.profile.initPayloads
            // With no init payloads nothing is enqueued, yet drainQueue still runs. A false return
            // from enqueue is treated as invalid init data.
            if (initPayloads.isNotEmpty() &&
                !session.queue.enqueue(EncodedLightCommand(initPayloads, writeType))
            ) {
                controller.fail(session, "初始化数据无效")
                return@onCurrentGatt
            }
            controller.drainQueue(session)
        }
    }

    @SuppressLint("MissingPermission")
    override fun onCharacteristicWrite(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int,
    ) {
        controller.onCurrentGatt(gatt) { session ->
            if (session.writeCharacteristic !== characteristic || !session.queue.waitingForResponse) return@onCurrentGatt
            if (status != BluetoothGatt.GATT_SUCCESS) {
                controller.fail(session, "Characteristic write failed: $status")
            } else {
                session.queue.acknowledge()
                // CONFIRMED progress is reported only after session.ready is set, yet the queue is
                // acknowledged and drained either way.
                if (session.ready) {
                    controller.listener?.onBleEvent(
                        LightBleEvent.WriteProgress(session.device.address, BleWriteStage.CONFIRMED),
                    )
                }
                controller.drainQueue(session)
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun onDescriptorWrite(
        gatt: BluetoothGatt,
        descriptor: BluetoothGattDescriptor,
        status: Int,
    ) {
        controller.onCurrentGatt(gatt) { session ->
            if (session.notifyDescriptor !== descriptor || session.a3 == null) return@onCurrentGatt
            session.notifyDescriptor = null
            session.a3Trace("CCCD status=$status")
            if (status != BluetoothGatt.GATT_SUCCESS) {
                controller.fail(session, "无法订阅设备状态")
                return@onCurrentGatt
            }
            val writeType = controller.resolvedWriteType(session, LightWriteType.AUTO)
            if (writeType == null) {
                controller.fail(session, "设备写入通道不可用")
                return@onCurrentGatt
            }
            // The state query is framed before the layout query and both go out as one command
            // with the AUTO write type.
            val initialFrames = session.a3!!.frame(A3Payload.queryState()) +
                session.a3!!.frame(A3Payload.queryLayout())
            initialFrames.forEach { session.a3Trace("initial query", it) }
            session.queue.enqueue(EncodedLightCommand(initialFrames, writeType))
            controller.drainQueue(session)
        }
    }

    @Deprecated("Pre Android 13 callback")
    @Suppress("DEPRECATION")
    @SuppressLint("MissingPermission")
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        // This path only runs on releases below Android 13, so newer releases are left to the
        // value-carrying overload. The bytes are copied so the receiver holds its own array.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            characteristic.value?.copyOf()?.let { controller.receiveA3(gatt, characteristic, it) }
        }
    }

    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
    ) {
        // Every notification is copied and passed to controller.receiveA3, whatever the
        // characteristic.
        controller.receiveA3(gatt, characteristic, value.copyOf())
    }
}
