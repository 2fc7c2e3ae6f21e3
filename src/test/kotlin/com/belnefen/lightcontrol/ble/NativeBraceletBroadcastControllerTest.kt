/*
 * Runs NativeBraceletBroadcastController on Robolectric's Bluetooth adapter and advertiser
 * shadows. The test reads back the manufacturer data of the last advertisement and compares it
 * with what BroadcastBraceletProtocol builds. Status messages from the listener are collected in
 * order, so the last one can be checked. Permissions and adapter state are set in each test before
 * any broadcast starts.
 */
package com.belnefen.lightcontrol.ble

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.belnefen.lightcontrol.protocol.LightCommand
import com.belnefen.lightcontrol.protocol.LightRgbColor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Bracelet broadcast through the system advertiser: start a colour, dim it, turn it off, and the refusals. */
@RunWith(RobolectricTestRunner::class)
class NativeBraceletBroadcastControllerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    private val statuses = mutableListOf<String>()
    private val controller = NativeBraceletBroadcastController(app, object : BraceletBroadcastListener {
        override fun onBroadcastStatus(message: String) { statuses += message }
    })

    /**
     * Returns the payload stored under manufacturer id 0xFFF0 in the most recent advertisement, or
     * null if none was started.
     */
    private fun advertised(): ByteArray? =
        shadowOf(adapter.bluetoothLeAdvertiser).lastAdvertisingData?.manufacturerSpecificData?.get(0xFFF0)

    @Test
    fun aColourIsAdvertisedScaledByBrightnessAndOffEndsIt() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE)
        // The adapter is switched on and reports multiple-advertisement support before the first
        // broadcast.
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true)
        assertTrue(controller.startColor(LightRgbColor(200, 100, 0)))
        shadowOf(Looper.getMainLooper()).idle()
        assertArrayEquals(BroadcastBraceletProtocol.packetForColor(LightRgbColor(200, 100, 0)).manufacturerPayload, advertised())

        // The bracelet has no brightness of its own: half brightness halves the colour sent.
        assertTrue(controller.send(LightCommand.SetBrightness(50)))
        // Brightness 50 scales each channel by half, so 200,100,0 becomes 100,50,0.
        assertArrayEquals(BroadcastBraceletProtocol.packetForColor(LightRgbColor(100, 50, 0)).manufacturerPayload, advertised())
        val payload = advertised()!!
        // The last byte is the low eight bits of the sum of all the other bytes, each taken
        // unsigned.
        assertEquals(payload.dropLast(1).sumOf { it.toInt() and 0xff } and 0xff, payload.last().toInt() and 0xff)

        assertTrue(controller.startOff())
        assertArrayEquals(BroadcastBraceletProtocol.packetForOff().manufacturerPayload, advertised())
        // Effects are not broadcast: the phone must stream colour frames for them.
        assertFalse(controller.send(LightCommand.SetEffect("breath")))
        controller.stop()
        // stop posts the broadcast-stopped message as the last status.
        assertEquals("广播已停止", statuses.last())
    }

    @Test
    fun withoutTheAdvertisePermissionNothingIsSent() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
        // Only scan and connect were granted, so startColor returns false, the status names the
        // missing advertise permission and the advertiser receives no request.
        assertFalse(controller.startColor(LightRgbColor(255, 255, 255)))
        assertTrue(statuses.last().contains("MISSING_BLUETOOTH_ADVERTISE"))
        assertEquals(0, shadowOf(adapter.bluetoothLeAdvertiser).advertisementRequestCount)
    }
}
