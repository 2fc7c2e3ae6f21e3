package com.belnefen.lightcontrol.ydp

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.belnefen.lightcontrol.ble.NativeLightBleController
import com.belnefen.lightcontrol.stubs.StandInYdpLight
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The YDP session's rules and error paths: ack timeouts, device rejections and stale reads. */
@RunWith(RobolectricTestRunner::class)
class YdpSessionRulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var light: StandInYdpLight
    private lateinit var controller: NativeLightBleController
    private lateinit var session: YdpSession

    @Before
    fun up() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        light = StandInYdpLight(app, "C0:FF:EE:00:0D:02")
        // BelnefenApp hands the controller the cached protocol catalog's profiles; YDP's is among them.
        controller = NativeLightBleController(app, listOf(YdpSession.profile))
        assertTrue(controller.startScan())
        light.advertise()
        assertTrue(controller.connect(light.address))
        session = controller.ydpSession(light.address)!!
        // Requiring a read time for each of YdpSession.sections means every test starts from
        // values already read from the light, such as audio sensitivity 65.
        until { session.state.value.ready && session.state.value.sectionReadAt.size == YdpSession.sections.size }
    }

    @After
    fun down() {
        scope.cancel()
        controller.close()
    }

    private fun until(condition: () -> Boolean) {
        // Up to 2,000 checks 100 ms apart give a condition about 200 seconds of looper time, and
        // the ack timeouts the tests wait for must fall within that span.
        repeat(2_000) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        fail("condition not met")
    }

    /** Runs a session call on the main looper to its end. */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun <T> outcome(block: suspend () -> T): Result<T> {
        // runCatching turns a thrown exception into a failed Result, so the deferred completes
        // normally and getCompleted hands back the Result instead of throwing.
        val result = scope.async { runCatching { block() } }
        until { result.isCompleted }
        return result.getCompleted()
    }

    @Test
    fun anUnansweredRequestIsAnAckTimeoutAndAnUnansweredPaletteWriteIsUnconfirmed() {
        light.silent += "audio.palette"
        assertTrue(outcome { session.request("audio.palette") }.exceptionOrNull() is YdpAckTimeout)
        // audio.palette is still unanswered here, so the write fails as unconfirmed rather than as
        // a plain ack timeout.
        val write = outcome { session.writeRhythmPaletteAwaitingFreshData(listOf(1, 2, 3), listOf(1, 2, 3), listOf(1, 2, 3), session.controlSelectionRevision) }
        assertTrue(write.exceptionOrNull() is YdpMutationUnconfirmedException)
        // The link stays up: the next request is answered.
        assertTrue(outcome { session.read("audio") }.isSuccess)
    }

    @Test
    fun aRejectionCarriesTheDevicesCodeAndClearsTheSensitivityFlags() {
        light.rejected["audio.sensitivity"] = "invalid_value"
        assertEquals("invalid_value", (outcome { session.request("audio.sensitivity") }.exceptionOrNull() as YdpDeviceRejection).code)
        val pending = mutableStateOf(true)
        val editing = mutableStateOf(true)
        // getOrThrow shows the rejection is reported through state rather than thrown, and the
        // light keeps 65 because the write of 30 was refused.
        outcome { applyYdpSensitivity(session, mutableFloatStateOf(30f), pending, editing) }.getOrThrow()
        assertEquals("invalid_value", session.state.value.error)
        assertFalse(pending.value || editing.value)
        assertEquals(65, light.sections.getValue("audio").getInt("sensitivity"))
    }

    @Test
    fun aLateReplyToAnEarlierReadIsNotTakenAsTheReadAndThePaletteWriteIsThenNotReadBack() {
        light.staleReads = true
        light.sections.getValue("audio").put("sensitivity", 10)
        // The light's newer value 10 never reaches the session, because the reply that arrives is
        // not taken as this read's answer.
        assertTrue(outcome { session.readSectionAwaitingFreshData("audio") }.exceptionOrNull() is YdpAckTimeout)
        assertEquals(65, session.state.value.section("audio").getInt("sensitivity"))
        val write = outcome { session.writeRhythmPaletteAwaitingFreshData(listOf(1, 2, 3), listOf(4, 5, 6), listOf(7, 8, 9), session.controlSelectionRevision) }
        // The write itself lands, as the highlight check below shows; readback false marks only
        // the follow-up read as missing.
        assertFalse(write.getOrThrow().readback)
        assertEquals("[7,8,9]", light.sections.getValue("audio").getJSONObject("palette").getJSONArray("highlight").toString())
    }
}
