/*
 * Stand-in for a transmitter over Bluetooth LE, on Robolectric's Bluetooth shadows: its scan result
 * advertises the transmitter service; a GATT connection to its address gets that service (identity
 * read, command write, response notify with its CCC descriptor), and the app's own request frames
 * (TxFrame, flag 0, or a stop frame) are answered by a TransmitterStandIn with response frames
 * (flag 128) sent one at a time as the app acknowledges them. advertise() feeds the app's scan;
 * dropLink() reports a lost link.
 */
package com.belnefen.lightcontrol.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import com.belnefen.lightcontrol.transmitter.TxFrame
import com.belnefen.lightcontrol.transmitter.TxProtocol
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothGatt

class TxBleStandIn(
    private val adapter: BluetoothAdapter,
    val device: TransmitterStandIn = TransmitterStandIn(),
    val address: String = "C0:FF:EE:00:7A:21",
) {
    private val ccc = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null
    private lateinit var response: BluetoothGattCharacteristic
    private var request = ByteArray(0)
    private var reply = ByteArray(0)
    private var replyID = 0
    private var replySent = 0
    /** Set to leave the next requests unanswered, as a transmitter that hangs. */
    var silent = false

    /** The advertisement a scan sees: flags, the transmitter service UUID and the name "BLN-TX". */
    fun scanResult(): ScanResult {
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(TxProtocol.service.leastSignificantBits).putLong(TxProtocol.service.mostSignificantBits).array()
        val name = "BLN-TX".toByteArray()
        val record = byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuid + byteArrayOf((name.size + 1).toByte(), 0x09) + name
        return ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record), -52, 0L)
    }

    /** Shows the advertisement to every scan running on the adapter. */
    fun advertise() {
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach {
            it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, scanResult())
        }
    }

    /** Whether the app has closed its GATT connection. */
    val closed: Boolean get() = gatt?.let { shadowOf(it).isClosed } ?: false

    /** Answers the next GATT connection to [address]. */
    fun install(): TxBleStandIn {
        shadowOf(adapter.getRemoteDevice(address)).setGattConnectionInterceptor { connected ->
            val shadow: ShadowBluetoothGatt = shadowOf(connected)
            val service = BluetoothGattService(TxProtocol.service, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            service.addCharacteristic(BluetoothGattCharacteristic(TxProtocol.identity,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ)
                .apply { value = device.identity().toString().toByteArray() })
            service.addCharacteristic(BluetoothGattCharacteristic(TxProtocol.command,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
            response = BluetoothGattCharacteristic(TxProtocol.response,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
                .apply { addDescriptor(BluetoothGattDescriptor(ccc, BluetoothGattDescriptor.PERMISSION_WRITE)) }
            service.addCharacteristic(response)
            shadow.addDiscoverableService(service)
            shadow.allowCharacteristicNotification(response)
            val callback = shadow.gattCallback
            app = callback
            gatt = connected
            shadow.setGattCallback(Relay(callback))
            callback.onConnectionStateChange(connected, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        }
        return this
    }

    /** The link drops as it would out of range. */
    fun dropLink() {
        val current = gatt ?: return
        app?.onConnectionStateChange(current, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
    }

    private fun written(bytes: ByteArray) {
        val frame = TxFrame.decode(bytes)
        when (frame.flag) {
            TxProtocol.REQUEST -> {
                if (frame.offset == 0) request = ByteArray(0)
                request += frame.payload
                if (request.size == frame.total && !silent) {
                    val json = JSONObject(request.decodeToString())
                    respond(frame.id, device.answer(json.getString("op"), json.optJSONObject("params") ?: JSONObject(), "app_ble"))
                }
            }
            TxProtocol.STOP -> respond(frame.id, device.answer("stop", JSONObject(), "app_ble"))
            TxProtocol.ACK -> if (frame.id == replyID && frame.offset == replySent && replySent < reply.size) sendNext()
        }
    }

    private fun respond(id: Int, answer: JSONObject) {
        reply = answer.toString().toByteArray()
        replyID = id
        replySent = 0
        sendNext()
    }

    private fun sendNext() {
        val chunk = reply.copyOfRange(replySent, minOf(reply.size, replySent + 120))
        val frame = TxFrame(replyID, reply.size, replySent, TxProtocol.RESPONSE, chunk)
        replySent += chunk.size
        app?.onCharacteristicChanged(gatt!!, response, frame.bytes())
    }

    /** Passes every callback on to the app's, and hands each write of the command characteristic to the transmitter. */
    private inner class Relay(private val to: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
            to.onConnectionStateChange(gatt, status, newState)
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = to.onServicesDiscovered(gatt, status)
        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = to.onMtuChanged(gatt, 185, status)
        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
            to.onCharacteristicRead(gatt, characteristic, value, status)
        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
            to.onDescriptorWrite(gatt, descriptor, status)
        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            val bytes = characteristic.value.copyOf()
            to.onCharacteristicWrite(gatt, characteristic, status)
            if (characteristic.uuid == TxProtocol.command) written(bytes)
        }
    }
}
