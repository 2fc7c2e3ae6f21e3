/*
 * Connects the controller to a StandInLight that advertises as an A3 strip. The test plays the
 * strip's side of the exchange by encoding replies with A3Transport and pushing them to the app as
 * notifications. Manufacturer data in the advertisement gives the discovered device its A3
 * identity. After connecting, the test reassembles the written frames into payloads to see which
 * queries went out. It then checks that a remote-policy change is refused until refreshA3 has
 * fetched the current value, and that an allowed change is followed by a re-read.
 */
package com.belnefen.lightcontrol.ble

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.belnefen.lightcontrol.protocol.A3Channel
import com.belnefen.lightcontrol.protocol.A3Operation
import com.belnefen.lightcontrol.protocol.A3Payload
import com.belnefen.lightcontrol.protocol.A3Query
import com.belnefen.lightcontrol.protocol.A3SettingsPayload
import com.belnefen.lightcontrol.protocol.A3Transport
import com.belnefen.lightcontrol.protocol.LightMode
import com.belnefen.lightcontrol.protocol.LightProtocolProfile
import com.belnefen.lightcontrol.stubs.StandInLight
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** An A3 strip: its state read back on connect, then its remote-control permission read and changed. */
@RunWith(RobolectricTestRunner::class)
class A3DeviceSessionTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The profile matches devices by the LEDnetWF name prefix and writes to the A3 write
     * characteristic.
     */
    private val profile = LightProtocolProfile("zengge", "zengge", "LEDnet", LightMode.SWITCHABLE, A3Channel.service,
        writeCharacteristics = listOf(A3Channel.write), prefixes = listOf("LEDnetWF"))
    private val events = mutableListOf<LightBleEvent>()

    /**
     * Runs the main looper, including tasks delayed by up to one second, so posted GATT callbacks
     * and queued writes complete.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /** What the strip received, reassembled from the frames the app wrote. */
    private fun received(light: StandInLight): List<ByteArray> {
        // A new decoder on each call reassembles the whole written history from the start; frames
        // that do not finish a payload give null and are dropped.
        val decoder = A3Transport.Decoder()
        return light.written.mapNotNull { decoder.accept(it)?.payload }
    }

    /**
     * Encodes the payload into frames carrying the given sequence and delivers each frame to the
     * app as a notification from the strip.
     */
    private fun reply(light: StandInLight, payload: ByteArray, sequence: Int) =
        A3Transport.encode(payload, sequence, 0, 252, 10).forEach { light.notifyApp(it) }

    @Test
    fun stateIsReadOnConnectAndThePermissionChangesOnlyAfterAFreshRead() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val light = StandInLight(app, "C0:FF:EE:00:00:A3", "LEDnetWF0200A3", A3Channel.service, A3Channel.write, A3Channel.notify)
        val controller = NativeLightBleController(app, profiles = listOf(profile), listener = { events += it })
        // Manufacturer data: A3 maker 0x5A53, BLE version 5, device type 0xA3, state: on, mode 0x25, 60 points.
        val state = listOf(0x23, 0x25, 3, 50, 80, 0, 0, 0, 0, 0, 60)
        // A header list, then the state list, then two trailing zero bytes, all converted to
        // bytes.
        val data = (listOf(0x53, 5, 0, 0, 0, 0, 0, 0, 0, 0xA3, 10, 1, 0, 0) + state + listOf(0, 0)).map { it.toByte() }.toByteArray()
        assertTrue(controller.startScan())
        light.advertise(manufacturerData = 0x5A01 to data)
        val found = events.filterIsInstance<LightBleEvent.DeviceDiscovered>().single().device
        assertEquals(5, found.profile.a3Identity?.bleVersion)

        assertTrue(controller.connect(light.address))
        idle()
        assertTrue(events.any { it == LightBleEvent.StateChanged(light.address, LightBleConnectionState.READY) })
        // Notifications on, then state and layout asked for.
        assertEquals(listOf(A3Payload.queryState().toList(), A3Payload.queryLayout().toList()),
            received(light).map { it.toList() })
        // Answers the state query; the strip's point count then appears in getA3States for this
        // address.
        reply(light, A3Payload.checked(listOf(0x81, 0xa3, 0x23, 0x61, 7, 40, 90, 0, 0, 0, 0, 0, 120)), 1)
        idle()
        assertEquals(120, controller.getA3States().value[light.address]?.points)

        // Changing the permission before it was read is refused with a reason and sends nothing.
        val before = light.written.size
        // writeA3 returns false and emits WriteFailed without writing any frame.
        assertFalse(controller.writeA3(light.address, A3Operation.RemotePolicy(base = 2, value = 3)))
        assertTrue(events.last() is LightBleEvent.WriteFailed)
        assertEquals(before, light.written.size)

        assertTrue(controller.refreshA3(light.address, A3Query.REMOTE))
        idle()
        // The strip reports its current remote policy as 2, and getA3Details then holds that
        // value.
        reply(light, A3Payload.checked(listOf(0x2b, 2, 0, 0, 0, 0)), 2)
        idle()
        assertEquals(2, controller.getA3Details().value[light.address]?.remotePolicy)
        assertTrue(controller.writeA3(light.address, A3Operation.RemotePolicy(base = 2, value = 3)))
        idle()
        val sent = received(light).map { it.toList() }
        // An allowed change sends the settings payload and then queries REMOTE again, so the query
        // is the last payload and the change is the one before it.
        assertEquals(A3SettingsPayload.remote(3).toList(), sent[sent.size - 2])
        assertEquals(A3Query.REMOTE.payload().toList(), sent.last())
    }
}
