package com.belnefen.lightcontrol.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Looper
import java.util.UUID
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt

/**
 * Stand-in for a light stick (or an A3 strip) on Robolectric's Bluetooth shadows. It is no device:
 * it advertises its name and service to the phone's active scans, offers one service with a
 * writable (and optionally a notifying) characteristic when the app connects, records every byte
 * array the app writes, and can answer with a notification, refuse writes or drop the link.
 */
class StandInLight(
    private val context: Context,
    val address: String,
    val name: String,
    val service: UUID,
    val write: UUID,
    val notify: UUID? = null,
) {
    /** Every payload the app wrote to the light, in order. */
    val written = mutableListOf<ByteArray>()
    var gatt: BluetoothGatt? = null
        private set
    private var appCallback: BluetoothGattCallback? = null
    private var notifyCharacteristic: BluetoothGattCharacteristic? = null

    private val adapter: BluetoothAdapter
        get() = context.getSystemService(BluetoothManager::class.java)!!.adapter

    val device: BluetoothDevice
        get() = adapter.getRemoteDevice(address)

    init {
        shadowOf(adapter).setEnabled(true)
        val shadowDevice = org.robolectric.shadow.api.Shadow.extract<ShadowBluetoothDevice>(device)
        shadowDevice.setName(name)
        shadowDevice.setGattConnectionInterceptor { connection -> accept(connection) }
    }

    /** Shows the light to every scan the app has running, as one advertisement. */
    fun advertise(rssi: Int = -48, manufacturerData: Pair<Int, ByteArray>? = null) {
        val record = scanRecord(manufacturerData)
        val result = ScanResult(device, record, rssi, System.nanoTime())
        val scanner = adapter.bluetoothLeScanner
        shadowOf(scanner).scanCallbacks.toList().forEach {
            it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Makes the next writes fail with the given GATT status (0 writes again). */
    fun refuseWrites(status: Int) {
        gatt?.let { shadowOf(it).setWriteCharacteristicResult(status) }
    }

    /** Sends bytes to the app on the notifying characteristic. */
    fun notifyApp(value: ByteArray) {
        val link = gatt ?: return
        val characteristic = notifyCharacteristic ?: return
        appCallback?.onCharacteristicChanged(link, characteristic, value)
    }

    /** The light goes away: the link reports disconnected. */
    fun dropLink() {
        val link = gatt ?: return
        appCallback?.onConnectionStateChange(link, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_DISCONNECTED)
    }

    private fun accept(connection: BluetoothGatt) {
        gatt = connection
        val shadowGatt: ShadowBluetoothGatt = shadowOf(connection)
        val gattService = BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        gattService.addCharacteristic(BluetoothGattCharacteristic(
            write,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE,
        ))
        notify?.let { id ->
            val characteristic = BluetoothGattCharacteristic(
                id, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
            characteristic.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
            gattService.addCharacteristic(characteristic)
            shadowGatt.allowCharacteristicNotification(characteristic)
            notifyCharacteristic = characteristic
        }
        shadowGatt.addDiscoverableService(gattService)
        val app = shadowGatt.gattCallback
        appCallback = app
        // Records each write the shadow accepts before the app hears it was written.
        shadowGatt.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                app.onConnectionStateChange(gatt, status, newState)
            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)
            override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(gatt, mtu, status)
            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
                app.onDescriptorWrite(gatt, descriptor, status)
            @Suppress("DEPRECATION")
            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                characteristic.value?.let { written += it.copyOf() }
                app.onCharacteristicWrite(gatt, characteristic, status)
            }
        })
        // The light answers the connection at once.
        context.mainExecutor.execute { shadowGatt.notifyConnection(address) }
    }

    private fun scanRecord(manufacturerData: Pair<Int, ByteArray>?): ScanRecord {
        val nameBytes = name.toByteArray()
        val uuid = java.nio.ByteBuffer.allocate(16).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .putLong(service.leastSignificantBits).putLong(service.mostSignificantBits).array()
        var bytes = byteArrayOf(2, 0x01, 0x06) +
            byteArrayOf((nameBytes.size + 1).toByte(), 0x09) + nameBytes +
            byteArrayOf(17, 0x07) + uuid
        manufacturerData?.let { (id, data) ->
            bytes += byteArrayOf((data.size + 3).toByte(), 0xFF.toByte(), (id and 0xff).toByte(), (id shr 8).toByte()) + data
        }
        return ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java)
            .invoke(null, bytes) as ScanRecord
    }

    companion object {
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
