package com.belnefen.lightcontrol.studio

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.dp
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.belnefen.lightcontrol.MainActivity
import com.belnefen.lightcontrol.ble.NativeLightBleController
import com.belnefen.lightcontrol.protocol.LightCommand
import com.belnefen.lightcontrol.protocol.LightMode
import com.belnefen.lightcontrol.protocol.LightProtocolProfile
import com.belnefen.lightcontrol.protocol.LightRgbColor
import com.belnefen.lightcontrol.stubs.StandInLight
import java.io.File
import java.time.Duration
import java.util.UUID
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The studio's surfaces as the studio screen shows them, each driven through its own controls. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class StudioSurfacesTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val context get() = rule.activity
    private val store by lazy { StudioStore(File(context.filesDir, "LightStudio").apply { mkdirs() }) }

    private fun idle(ms: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        rule.waitForIdle()
    }

    /** A saved program of [ms] with its own click track, lit in [color]. */
    private fun program(title: String, ms: Int, color: StudioColor): StudioProgram {
        val pcm = clickTrack(seconds = ms / 1000)
        val audio = File(store.media.apply { mkdirs() }, "$title.wav").apply { writeBytes(pcm) }
        shadowAudio(audio, pcm)
        return StudioProgram.create(ms).changed { it.put("audioFilename", audio.name).put("name", title) }
            .withClips(listOf(StudioClip(startMs = 0, durationMs = ms, color = color)))
            .also(store::save)
    }

    @Test
    fun playerPlaysPausesSeeksAndSkipsWithTheLightsFollowing() {
        shadowOf(context.application as Application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val service = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")
        val write = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb")
        val profile = LightProtocolProfile("lumaband", "lumaband", "LumaBand", LightMode.SWITCHABLE, service,
            writeCharacteristics = listOf(write), prefixes = listOf("Luma"))
        val light = StandInLight(context, "C0:FF:EE:00:00:02", "Luma-02", service, write)
        val controller = NativeLightBleController(context, profiles = listOf(profile), listener = {})
        controller.startScan(); light.advertise(); controller.connect(light.address)
        idle(1_000)

        val queue = listOf(program("Night Drive", 4_000, StudioColor.palette[2]), program("Sunrise", 3_000, StudioColor.palette[3]))
        val sent = mutableListOf<LightCommand.SetColor>()
        val transport = StudioTransport(
            context, store, ready = { true },
            send = { frame ->
                val command = LightCommand.SetColor(LightRgbColor((frame.color.r * 255).roundToInt(), (frame.color.g * 255).roundToInt(),
                    (frame.color.b * 255).roundToInt()), (frame.brightness * 100).roundToInt(), true)
                sent += command
                controller.write(light.address, command)
            },
            cancelFrames = {}, stopOutput = {}, scope = CoroutineScope(Dispatchers.Unconfined), startOutput = {},
        )
        transport.open(queue[0])
        var mode by mutableIntStateOf(0)
        rule.activity.setContent {
            StudioPlayerSurface(
                program = transport.program, queue = queue, frame = { transport.frame }, position = { transport.position },
                playing = transport.playing, hasAudio = transport.hasAudio, busy = false, followsMusic = transport.followsMusic,
                deviceReady = true, deviceName = light.name, mode = mode, artwork = null, outputActive = transport.outputActive,
                libraryLoaded = true, preparationError = null, onRetryPreparation = {}, onBack = {}, onEdit = {},
                onPlay = transport::toggle, onSeek = transport::seek,
                onStep = { step -> transport.open(queue[(queue.indexOfFirst { it.id == transport.program?.id } + step).mod(queue.size)]) },
                onSelect = transport::open, onFollow = transport::follow, onChooseDevices = {}, onMode = { mode = it },
            )
        }
        idle()
        rule.onNodeWithText("播放列表 · 2 首").assertExists()

        // Play: the music starts and the lights take the program's colour.
        rule.onAllNodes(hasContentDescription("播放") and hasClickAction()).onFirst().performClick()
        idle(1_000)
        assertTrue(transport.playing)
        transport.tick()
        idle(200)
        assertTrue(light.written.isNotEmpty())
        assertEquals(LightRgbColor(0x8E, 0xB8, 0xF4), sent.last().color)

        // Seek on the light track.
        rule.onNodeWithContentDescription("灯光轨道，与音乐同步").performSemanticsAction(SemanticsActions.SetProgress) { it(3_000f) }
        idle()
        assertTrue(transport.position in 2_900..3_100)

        // Pause.
        rule.onAllNodes(hasContentDescription("暂停") and hasClickAction()).onFirst().performClick()
        idle()
        assertFalse(transport.playing)

        // Skip to the next program in the queue; the mode menu picks the queue's play mode.
        rule.onNodeWithContentDescription("下一首").performClick()
        idle()
        assertEquals(queue[1].id, transport.program?.id)
        rule.onNodeWithText("顺序播放").performClick()
        rule.onNodeWithText("单曲循环").performClick()
        idle()
        assertEquals(1, mode)
    }

    @Test
    fun timelineTapsSeekAndSelectAndADragMovesTheSelectedClip() {
        val first = StudioClip(startMs = 0, durationMs = 5_000, color = StudioColor.purple)
        val second = StudioClip(startMs = 5_000, durationMs = 5_000, color = StudioColor.palette[1])
        val program = StudioProgram.create(10_000).withClips(listOf(first, second))
        var selected by mutableStateOf<String?>(null)
        val seeks = mutableListOf<Int>()
        val edits = mutableListOf<StudioClip>()
        rule.activity.setContent {
            StudioTimeline(program, 0, selected, true, onSeek = { seeks += it }, onMarker = {}, onClip = { selected = it }, onEdit = { edits += it })
        }
        idle()
        val timeline = rule.onNodeWithContentDescription("音乐波形与灯光时间轴")
        val width = timeline.fetchSemanticsNode().size.width
        val bar = with(rule.density) { 170.dp.toPx() }
        // A tap on the clip bar at 70 % seeks there and selects the clip under it.
        timeline.performTouchInput { click(Offset(width * .7f, bar)) }
        idle()
        assertEquals(7_000.0, seeks.last().toDouble(), 20.0)
        assertEquals(second.id, selected)
        // Dragging the selected clip left moves it by the drag (less the touch slop), keeping its length.
        timeline.performTouchInput { swipe(Offset(width * .7f, bar), Offset(width * .5f, bar), 400) }
        idle()
        val moved = edits.single()
        assertEquals(second.id, moved.id)
        assertEquals(5_000, moved.durationMs)
        assertTrue(moved.startMs in 3_000..3_500)
        // Zooming in brings the slider that moves the visible range.
        rule.onNodeWithContentDescription("放大时间轴").performClick()
        idle()
        rule.onNodeWithContentDescription("移动时间轴可见范围").assertExists()
    }
}
