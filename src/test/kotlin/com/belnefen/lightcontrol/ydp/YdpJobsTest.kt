/*
 * Exercises the YDP light's jobs through the app's own classes against StandInYdpLight and the
 * Backend, without any UI. Setup scans, lets the light advertise, connects through
 * NativeLightBleController and waits until the YdpSession it hands out is ready with every section
 * read; each test then acts on that session. Work runs on a main-thread scope that until pumps by
 * idling Robolectric's main looper, and run wraps a suspend block so a test can wait for its
 * result. Assertions compare what the light stored with what the session's state reports.
 */
package com.belnefen.lightcontrol.ydp

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.belnefen.lightcontrol.ble.NativeLightBleController
import com.belnefen.lightcontrol.protocol.LightCommand
import com.belnefen.lightcontrol.protocol.LightRgbColor
import com.belnefen.lightcontrol.stubs.Backend
import com.belnefen.lightcontrol.stubs.HostHttp
import com.belnefen.lightcontrol.stubs.StandInYdpLight
import com.belnefen.lightcontrol.stubs.ydpFirmware
import com.belnefen.lightcontrol.ui.screens.light.LightRhythmColorConfig
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The YDP light's jobs through the app's own classes as the app joins them: the BLE controller
 * BelnefenApp holds connects a YDP light (the stand-in) and hands out its YdpSession, on which the
 * console's actions run; the firmware catalog comes from the backend stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class YdpJobsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val backend = Backend().start()
    /**
     * SupervisorJob keeps one failed job from cancelling the others; down cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var light: StandInYdpLight
    private lateinit var controller: NativeLightBleController
    private lateinit var session: YdpSession

    @Before
    fun up() {
        HostHttp.install()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        light = StandInYdpLight(app, "C0:FF:EE:00:0D:01")
        // BelnefenApp hands the controller the cached protocol catalog's profiles; YDP's is among them.
        controller = NativeLightBleController(app, listOf(YdpSession.profile))
        // Scanning must be on before the light advertises, and the connect is made by the
        // advertised address.
        assertTrue(controller.startScan())
        light.advertise()
        assertTrue(controller.connect(light.address))
        // ydpSession is non-null once a YDP light is connected at that address.
        session = controller.ydpSession(light.address)!!
        // Tests start only when the session is ready and has a read time for each of
        // YdpSession.sections.
        until { session.state.value.ready && session.state.value.sectionReadAt.size == YdpSession.sections.size }
    }

    @After
    fun down() {
        // Jobs are cancelled first, so none touches the controller after close.
        scope.cancel()
        controller.close()
        backend.stop()
    }

    /** Runs the main looper and its clock until the condition holds. */
    private fun until(condition: () -> Boolean) {
        // At most 2000 rounds of 100 ms of looper time, about 200 seconds of virtual time, before
        // the test fails; the short real sleep gives other threads a turn.
        repeat(2_000) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(2)
        }
        fail("condition not met")
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    private fun <T> run(block: suspend () -> T): T {
        // async on the main scope, so the block runs only while until idles the looper.
        val result = scope.async { block() }
        until { result.isCompleted }
        // getCompleted returns the value, or rethrows the exception the block ended with.
        return result.getCompleted()
    }

    @Test
    fun readsTheLightsStructure() {
        val state = session.state.value
        assertEquals("YDP2026000001", state.section("device").getString("serial"))
        assertEquals(YdpSession.sections.toSet(), state.sectionReadAt.keys)
        assertNull(state.controlLock)
        assertEquals("80%", state.batteryText())
        // getYdpStates maps each connected address to the same state the session holds.
        assertEquals(mapOf(light.address to state), controller.getYdpStates().value)
    }

    @Test
    fun aRevokedProtocolNoLongerWritesToTheLight() {
        // With no effective profiles the YDP protocol is withdrawn, and write refuses the colour
        // command by returning false.
        controller.installEffectiveProfiles(emptyList())
        assertFalse(controller.write(light.address, LightCommand.SetColor(LightRgbColor(255, 0, 0), 80)))
    }

    @Test
    fun picksAnEffect() {
        val pending = mutableStateOf("")
        val selected = mutableStateOf("")
        // YdpEffectClick builds the click action and the trailing () runs it; pending is cleared
        // and selected is set once the light has taken the effect.
        YdpEffectClick(ydpEffects.first { it.kind == "laser" }, scope, pending, session, selected, mutableLongStateOf(0L))()
        until { pending.value.isEmpty() && selected.value.isNotEmpty() }
        assertEquals("laser", selected.value)
        // The light and the session's own copy both show the effect.
        assertEquals("laser", light.sections.getValue("light").getString("effect"))
        assertEquals("laser", session.state.value.section("light").getString("effect"))
    }

    @Test
    fun writesAnAudioPalette() {
        val pending = mutableStateOf(true)
        // rhythmPanelRequest must clear pending when its request completes.
        run { rhythmPanelRequest(session, ydpAudioEffects.first(), mutableStateOf(""), mutableLongStateOf(0L), pending) }
        assertFalse(pending.value)
        // The colours are hex: #FF0010 becomes [255, 0, 16] in the light's primary palette entry.
        val config = LightRhythmColorConfig(true, "#FF0010", "#00FF00", "#0000FF")
        run { session.executeAudioCommand("set_palette", audioPaletteData(config)) }
        val palette = light.sections.getValue("audio").getJSONObject("palette")
        assertEquals(JSONArray(listOf(255, 0, 16)).toString(), palette.getJSONArray("primary").toString())
        assertEquals(palette.toString(), session.state.value.section("audio").getJSONObject("palette").toString())
        // The fixed-colour console's write is read back.
        val write = run { session.writeRhythmPaletteAwaitingFreshData(listOf(1, 2, 3), listOf(4, 5, 6), listOf(7, 8, 9), session.controlSelectionRevision) }
        assertTrue(write.readback)
        assertEquals("[7,8,9]", session.state.value.section("audio").getJSONObject("palette").getJSONArray("highlight").toString())
    }

    @Test
    fun setsTheSensitivity() {
        val pending = mutableStateOf(true)
        val editing = mutableStateOf(true)
        // 41.6 is rounded to 42 before it is written, and both pending and editing end false.
        run { applyYdpSensitivity(session, mutableFloatStateOf(41.6f), pending, editing) }
        assertEquals(42, light.sections.getValue("audio").getInt("sensitivity"))
        assertEquals(42, session.state.value.section("audio").getInt("sensitivity"))
        assertFalse(pending.value || editing.value)
    }

    @Test
    fun checksFirmwareAndUpdatesToTheEnd() {
        // Publishes a package for that chip at version 0x93, which the session's firmware check
        // should find.
        backend.ydpFirmware.publish("CIU32D655-SECURE", 0x93)
        val firmware = session.firmware
        firmware.check()
        until { !firmware.view.value.busy }
        // The message goes with the assertion, so a wrong phase shows why.
        assertEquals(firmware.view.value.message, "available", firmware.view.value.phase)
        assertEquals(listOf(0x93L), firmware.view.value.releases.map { it.version })
        firmware.install()
        until { !firmware.view.value.busy }
        assertEquals(firmware.view.value.message, "complete", firmware.view.value.phase)
        // The package reached the light whole, in the app's chunks, and it now runs that version.
        assertTrue(backend.ydpFirmware.packages.getValue("CIU32D655-SECURE").second.contentEquals(light.received.toByteArray()))
        // 0x93 is reported back as the eight-digit hex string 00000093.
        assertEquals("00000093", session.state.value.section("device").getString("ciu_fw"))
        assertFalse(session.state.value.updating)
        // The run's diagnostic file records the version check.
        assertTrue(firmware.view.value.diagnosticFile!!.readText().contains("version_verified"))
    }

    @Test
    fun aRejectedOrTimedOutStepShowsItsError() {
        backend.ydpFirmware.publish("CIU32D655-SECURE", 0x93)
        val firmware = session.firmware
        firmware.check()
        until { !firmware.view.value.busy }
        // The light refuses the update.begin step with that reason, which becomes the firmware
        // view's message and the session error.
        light.rejected["update.begin"] = "low_battery"
        firmware.install()
        until { !firmware.view.value.busy }
        assertEquals("error", firmware.view.value.phase)
        assertEquals("low_battery", firmware.view.value.message)
        assertEquals("low_battery", session.state.value.error)
        // An effect the light never answers shows the ack timeout.
        light.silent += "light.effect"
        val pending = mutableStateOf("")
        YdpEffectClick(ydpEffects.first(), scope, pending, session, mutableStateOf(""), mutableLongStateOf(0L))()
        until { pending.value.isEmpty() }
        assertEquals(YdpAckTimeout().message, session.state.value.error)
    }
}
