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
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.zip.CRC32
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

/**
 * Stand-in for a YDP light (the YDP light stick) on Robolectric's Bluetooth shadows. It is no
 * device: it advertises the YDP service, offers its control, telemetry and update channels on
 * connect, and answers each JSON request written to a control channel with one JSON notification
 * on telemetry, as plainly as lets the app run: reads return the section asked for, effect, audio
 * and palette requests change its state, and an update takes the package the app writes in
 * offset-prefixed chunks, checks it against the CRC-32 announced at begin, and on install reports
 * the new version. A test can make it leave ops unanswered (ack timeout), reject ops with an error
 * code, or answer each read late, under the id of the request before it (a stale read).
 */
class StandInYdpLight(
    private val context: Context,
    val address: String,
    val name: String = "Belnefen-Lightstick",
) {
    /** The light's state, section by section, as it reports it. */
    val sections = mutableMapOf(
        "device" to JSONObject().put("model", "YG-CIU32-ESP32").put("serial", "YDP2026000001")
            .put("esp_fw", "1.0.0").put("ciu_fw", "00000092"),
        "light" to JSONObject().put("mode", "manual").put("effect", "romance")
            .put("effect_color_supported_effects", JSONArray()),
        "audio" to JSONObject().put("enabled", false).put("effect", "").put("sensitivity", 65)
            .put("raw", 0).put("envelope", 0).put("palette_supported", true)
            .put("supported_effects", JSONArray(listOf("roman-heartbeat", "energy-rise", "resonant-rings", "wave-relay", "star-resonance")))
            .put("palette", JSONObject().put("custom", false)),
        "power" to JSONObject().put("percent", 80).put("percent_confidence", "normal").put("charge_state", "idle"),
        "input" to JSONObject().put("button_pressed", false).put("button_presses", 0),
        "bridge" to JSONObject().put("linked", false),
        "ble" to JSONObject().put("rssi", -48),
        "settings" to JSONObject().put("persist", true),
        "update" to JSONObject().put("state", "idle"),
    )
    /** Every request the app sent, in order. */
    val requests = mutableListOf<JSONObject>()
    /** Ops answered with nothing at all. */
    val silent = mutableSetOf<String>()
    /** Ops refused with the given error code. */
    val rejected = mutableMapOf<String, String>()
    /** Reads answered under the previous request's id, as a late reply to it. */
    var staleReads = false
    private var previousId = ""
    /** The firmware package as the app wrote it during the current update. */
    val received = ByteArrayOutputStream()

    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null
    private var telemetry: BluetoothGattCharacteristic? = null
    private val handler = Handler(Looper.getMainLooper())
    private val adapter: BluetoothAdapter
        get() = context.getSystemService(BluetoothManager::class.java)!!.adapter
    val device: BluetoothDevice get() = adapter.getRemoteDevice(address)

    init {
        shadowOf(adapter).setEnabled(true)
        val shadowDevice = org.robolectric.shadow.api.Shadow.extract<ShadowBluetoothDevice>(device)
        shadowDevice.setName(name)
        shadowDevice.setGattConnectionInterceptor { accept(it) }
    }

    /** Shows the light to every scan the app has running. */
    fun advertise(rssi: Int = -48) {
        val nameBytes = name.toByteArray()
        val uuid = java.nio.ByteBuffer.allocate(16).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .putLong(SERVICE.leastSignificantBits).putLong(SERVICE.mostSignificantBits).array()
        val bytes = byteArrayOf(2, 0x01, 0x06) + byteArrayOf((nameBytes.size + 1).toByte(), 0x09) + nameBytes +
            byteArrayOf(17, 0x07) + uuid
        val record = ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java).invoke(null, bytes) as ScanRecord
        val result = ScanResult(device, record, rssi, System.nanoTime())
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.toList()
            .forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun accept(connection: BluetoothGatt) {
        gatt = connection
        val shadowGatt = shadowOf(connection)
        val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val writable = BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
        listOf(uuid(2), uuid(5), uuid(6)).forEach {
            service.addCharacteristic(BluetoothGattCharacteristic(it, writable, BluetoothGattCharacteristic.PERMISSION_WRITE))
        }
        val notifying = BluetoothGattCharacteristic(uuid(3), BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
        notifying.addDescriptor(BluetoothGattDescriptor(StandInLight.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(notifying)
        shadowGatt.allowCharacteristicNotification(notifying)
        telemetry = notifying
        shadowGatt.addDiscoverableService(service)
        val appCallback = shadowGatt.gattCallback
        app = appCallback
        shadowGatt.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                appCallback.onConnectionStateChange(gatt, status, newState)
            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = appCallback.onServicesDiscovered(gatt, status)
            override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = appCallback.onMtuChanged(gatt, mtu, status)
            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
                appCallback.onDescriptorWrite(gatt, descriptor, status)
            @Suppress("DEPRECATION")
            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                val value = characteristic.value?.copyOf() ?: ByteArray(0)
                appCallback.onCharacteristicWrite(gatt, characteristic, status)
                if (status != BluetoothGatt.GATT_SUCCESS) return
                if (characteristic.uuid == uuid(6)) chunk(value) else handler.post { answer(gatt, value) }
            }
        })
        handler.post { shadowGatt.notifyConnection(address) }
    }

    /** An update chunk: a 4-byte little-endian offset, then the bytes; taken when it follows on. */
    private fun chunk(value: ByteArray) {
        if (value.size < 4) return
        val offset = (0 until 4).sumOf { (value[it].toInt() and 0xff) shl (it * 8) }
        if (offset == received.size()) received.write(value, 4, value.size - 4)
        sections.getValue("update").put("received", received.size())
    }

    private fun answer(link: BluetoothGatt, bytes: ByteArray) {
        if (link !== gatt) return
        val request = runCatching { JSONObject(String(bytes, Charsets.UTF_8)) }.getOrNull() ?: return
        requests += request
        val op = request.optString("op")
        if (op in silent) return
        val id = request.optString("id")
        val reply = JSONObject().put("v", 1).put("id", if (staleReads && op == "state.get") previousId else id).put("op", op)
        previousId = id
        val code = rejected[op] ?: runCatching { perform(op, request.optJSONObject("args") ?: JSONObject(), reply) }
            .exceptionOrNull()?.let { it.message ?: "invalid_request" }
        if (code != null) reply.put("ok", false).put("error", code) else reply.put("ok", true)
        notify(reply)
        if (op == "update.install" && code == null) install()
    }

    /** Carries out one op on the light's state, adding the sections it touched to the reply. */
    private fun perform(op: String, args: JSONObject, reply: JSONObject) {
        val light = sections.getValue("light")
        val audio = sections.getValue("audio")
        val update = sections.getValue("update")
        val touched = when (op) {
            "light.effect" -> { light.put("effect", args.getString("effect")).put("mode", "manual"); "light" }
            "light.color", "light.brightness", "light.effect.color" -> { args.keys().forEach { light.put(it, args.get(it)) }; "light" }
            "light.power" -> { light.put("on", args.optBoolean("on")); "light" }
            "audio.effect" -> { audio.put("effect", args.getString("effect")).put("enabled", true); light.put("mode", "audio"); "audio" }
            "audio.sensitivity" -> {
                val value = args.getInt("value")
                require(value in 1..100) { "invalid_value" }
                audio.put("sensitivity", value); "audio"
            }
            "audio.palette" -> { audio.put("palette", palette(args)); "audio" }
            "audio.command" -> {
                require(args.optString("command") == "set_palette") { "unknown_command" }
                require(audio.opt("enabled") == true) { "audio_disabled" }
                audio.put("palette", palette(args.getJSONObject("data"))); "audio"
            }
            "update.begin" -> {
                received.reset()
                update.put("state", "receiving").put("target", args.getString("target")).put("version", args.getLong("version"))
                    .put("size", args.getInt("size")).put("crc32", args.getLong("crc32")).put("received", 0).put("recoverable", false)
                "update"
            }
            "update.commit" -> {
                val crc = CRC32().apply { update(received.toByteArray()) }.value
                if (received.size() != update.getInt("size") || crc != update.getLong("crc32")) {
                    update.put("state", "error").put("error", "crc_mismatch")
                    throw IllegalStateException("crc_mismatch")
                }
                update.put("state", "ready").put("recoverable", true); "update"
            }
            "update.install" -> { require(update.optString("state") == "ready") { "not_ready" }; update.put("state", "installing"); "update" }
            "update.cancel" -> { received.reset(); sections["update"] = JSONObject().put("state", "idle"); "update" }
            "state.get" -> args.getString("section").also { require(it in sections) { "unknown_section" } }
            else -> throw IllegalArgumentException("unknown_op")
        }
        reply.put(touched, JSONObject(sections.getValue(touched).toString()))
    }

    private fun palette(data: JSONObject) = JSONObject().put("custom", data.optBoolean("custom"))
        .put("primary", data.getJSONArray("primary")).put("secondary", data.getJSONArray("secondary"))
        .put("highlight", data.getJSONArray("highlight"))

    /** The installed package's version becomes the light's own; the main controller reports it complete. */
    private fun install() {
        val update = sections.getValue("update")
        val version = update.getLong("version")
        val device = sections.getValue("device")
        if (update.getString("target") == "ESP32-C3") {
            device.put("esp_fw", "${version / 10000}.${version / 100 % 100}.${version % 100}")
            sections["update"] = JSONObject().put("state", "idle")
            // The Bluetooth module restarts into its new firmware: the link drops.
            handler.post { gatt?.let { app?.onConnectionStateChange(it, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_DISCONNECTED) } }
        } else {
            device.put("ciu_fw", "%08X".format(version))
            update.put("state", "complete").put("power_restored", true)
        }
    }

    private fun notify(message: JSONObject) {
        val link = gatt ?: return
        val characteristic = telemetry ?: return
        app?.onCharacteristicChanged(link, characteristic, message.toString().toByteArray(Charsets.UTF_8))
    }

    companion object {
        fun uuid(index: Int): UUID = UUID.fromString(String.format("7d2a%04x-6f67-4f75-9a6f-75616f677561", index))
        val SERVICE: UUID = uuid(1)
    }
}
