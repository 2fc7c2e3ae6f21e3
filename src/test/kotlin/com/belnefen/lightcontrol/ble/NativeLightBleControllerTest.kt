/*
 * Exercises NativeLightBleController end to end against a StandInLight that advertises, accepts a
 * GATT connection and records every byte array written to it. The only profile given matches names
 * starting with Luma on the fff0 service, so any other device comes back as an unknown
 * advertisement. Each test that writes first scans, connects and waits for READY through
 * connectReady. It then checks the bytes the light received and the events in the listener list.
 */
package com.belnefen.lightcontrol.ble

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.belnefen.lightcontrol.protocol.BuiltInLightCommandEncoder
import com.belnefen.lightcontrol.protocol.LightCommand
import com.belnefen.lightcontrol.protocol.LightCommandEncodeResult
import com.belnefen.lightcontrol.protocol.LightMode
import com.belnefen.lightcontrol.protocol.LightProtocolProfile
import com.belnefen.lightcontrol.protocol.LightRgbColor
import com.belnefen.lightcontrol.stubs.StandInLight
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Scan, connect and write through the controller to a stand-in light, and the ways that fails. */
@RunWith(RobolectricTestRunner::class)
class NativeLightBleControllerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * These are the full 128-bit forms of 16-bit Bluetooth UUIDs, used for the light's service and
     * its write characteristic.
     */
    private val service = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")
    private val write = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb")
    private val profile = LightProtocolProfile("lumaband", "lumaband", "LumaBand", LightMode.SWITCHABLE, service,
        writeCharacteristics = listOf(write), prefixes = listOf("Luma"))
    private val events = mutableListOf<LightBleEvent>()
    private lateinit var controller: NativeLightBleController
    private lateinit var light: StandInLight

    @Before
    fun up() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        light = StandInLight(app, "C0:FF:EE:00:00:01", "Luma-01", service, write)
        controller = NativeLightBleController(app, profiles = listOf(profile), listener = { events += it })
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))

    /**
     * Scans, lets the light advertise, expects a match for the lumaband profile, then connects and
     * idles until the READY state event has been emitted.
     */
    private fun connectReady() {
        assertTrue(controller.startScan())
        light.advertise()
        assertTrue(events.any { it is LightBleEvent.DeviceDiscovered && it.device.profile.key == "lumaband" })
        assertTrue(controller.connect(light.address))
        idle()
        assertTrue(events.any { it == LightBleEvent.StateChanged(light.address, LightBleConnectionState.READY) })
    }

    @Test
    fun aColourReachesTheLightAsTheEncoderBuiltIt() {
        connectReady()
        val command = LightCommand.SetColor(LightRgbColor(255, 40, 0), brightness = 60)
        assertTrue(controller.write(light.address, command))
        idle()
        // The expected bytes come from running the same command through the built-in encoder, so
        // the test checks that the controller writes every payload unchanged and in order.
        val expected = (BuiltInLightCommandEncoder().encode(profile, light.address, command) as LightCommandEncodeResult.Success)
            .command.payloads
        assertEquals(expected.map { it.toList() }, light.written.map { it.toList() })
    }

    @Test
    fun anUnknownDeviceIsReportedAndCannotBeConnected() {
        // It has a random service UUID and a name without the Luma prefix, so no profile matches
        // it.
        val stranger = StandInLight(app, "C0:FF:EE:00:00:09", "Headphones", UUID.randomUUID(), write)
        assertTrue(controller.startScan())
        stranger.advertise()
        assertTrue(events.any { it is LightBleEvent.UnknownAdvertisement && it.address == stranger.address })
        assertFalse(events.any { it is LightBleEvent.DeviceDiscovered })
        assertFalse(controller.connect(stranger.address))
    }

    @Test
    fun aRefusedWriteFailsTheSession() {
        connectReady()
        // From here on the light answers every write with GATT status 133.
        light.refuseWrites(133)
        // The refused write makes write return false, reports WriteFailed and moves the connection
        // to FAILED, with nothing recorded on the light.
        assertFalse(controller.write(light.address, LightCommand.TurnOff))
        idle()
        assertTrue(events.any { it is LightBleEvent.WriteFailed && it.address == light.address })
        assertTrue(events.any { it is LightBleEvent.StateChanged && it.state == LightBleConnectionState.FAILED })
        assertTrue(light.written.isEmpty())
    }

    @Test
    fun aLinkThatDropsMidWriteEndsTheSessionAndLaterWritesAreRefused() {
        connectReady()
        assertTrue(controller.write(light.address, LightCommand.SetColor(LightRgbColor(0, 0, 255))))
        // The link drops after the write has already been accepted.
        light.dropLink()
        idle()
        assertTrue(events.any { it == LightBleEvent.StateChanged(light.address, LightBleConnectionState.DISCONNECTED) })
        val sent = light.written.size
        // After the DISCONNECTED event a new write returns false, adds no bytes and ends with a
        // WriteFailed event.
        assertFalse(controller.write(light.address, LightCommand.TurnOff))
        idle()
        assertEquals(sent, light.written.size)
        assertTrue(events.last() is LightBleEvent.WriteFailed)
    }
}
