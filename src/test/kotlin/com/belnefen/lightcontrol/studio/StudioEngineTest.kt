/*
 * Drives Light Studio's engine classes directly, without any screen, one feature per test: editing
 * with undo and redo history, the on-disk store and its trash, bundle export and import through
 * content URIs, audio import with beat analysis, samples from the service, the bundled example,
 * and playback to a Bluetooth light. The shared fixtures are a StudioStore rooted in the app's
 * files directory, the Backend started in up() and stopped in down(), and a key service built only
 * after up() has installed AndroidKeyStoreStandIn. Audio comes from clickTrack and shadowAudio, so
 * durations and beat spacing are known in advance.
 */
package com.belnefen.lightcontrol.studio

import android.Manifest
import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.belnefen.lightcontrol.auth.AuthTokenStore
import com.belnefen.lightcontrol.ble.NativeLightBleController
import com.belnefen.lightcontrol.network.BelnefenApiClient
import com.belnefen.lightcontrol.protocol.BuiltInLightCommandEncoder
import com.belnefen.lightcontrol.protocol.LightCommand
import com.belnefen.lightcontrol.protocol.LightCommandEncodeResult
import com.belnefen.lightcontrol.protocol.LightMode
import com.belnefen.lightcontrol.protocol.LightProtocolProfile
import com.belnefen.lightcontrol.protocol.LightRgbColor
import com.belnefen.lightcontrol.stubs.AndroidKeyStoreStandIn
import com.belnefen.lightcontrol.stubs.Backend
import com.belnefen.lightcontrol.stubs.StandInLight
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.UUID
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Light Studio's engine, one job a test, as the studio screen drives it behind the creative gate. */
@RunWith(RobolectricTestRunner::class)
class StudioEngineTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * mkdirs runs when the field is created, so saves, trash and media in every test land under an
     * existing LightStudio folder.
     */
    private val store = StudioStore(File(context.filesDir, "LightStudio").apply { mkdirs() })
    private val backend = Backend()
    /**
     * This token store accepts saves, reports no token and ignores clear, so the API client runs
     * without a signed-in token.
     */
    private val tokens = object : AuthTokenStore {
        override fun save(token: String) = true
        override fun currentToken(): String? = null
        override fun clear() = Unit
    }
    private val keyService by lazy { StudioKeyService(context, BelnefenApiClient(tokens)) }

    @Before fun up() { AndroidKeyStoreStandIn.install(); backend.start() }
    @After fun down() = backend.stop()

    /**
     * Fills in the song object's title, artist and version. The export and import test later
     * expects the title to come back as the imported program's title.
     */
    private fun song(p: StudioProgram) = p.changed {
        it.getJSONObject("song").put("title", "Night Drive").put("artist", "Belnefen").put("version", "1")
    }

    private fun clip(start: Int, length: Int, color: StudioColor = StudioColor.purple) =
        StudioClip(startMs = start, durationMs = length, color = color)

    @Test
    fun createEditUndoRedo() {
        val history = StudioHistory()
        val created = StudioProgram.create(10_000)
        history.record(created)
        // Places one clip covering 1 s to 5 s.
        val placed = StudioEditing.place(created, clip(1_000, 4_000))
        history.record(placed)
        // Splitting that clip at 3 s gives two clips, 1 to 3 s and 3 to 5 s.
        val split = StudioEditing.split(placed, placed.clips.single().id, 3_000)
        assertEquals(listOf(1_000 to 3_000, 3_000 to 5_000), split.clips.map { it.startMs to it.endMs })

        // undo takes the current state and returns the last recorded one, setting the current
        // state aside for redo. split was never recorded, so the first undo returns placed.
        val undone = history.undo(split)!!
        assertEquals(listOf(1_000 to 5_000), undone.clips.map { it.startMs to it.endMs })
        // A second undo returns created, which has no clips.
        assertEquals(0, history.undo(undone)!!.clips.size)
        history.redo(created)
        // The first redo returned placed. This second redo returns split, the state handed to the
        // first undo. That leaves nothing to redo.
        assertEquals(2, history.redo(undone)!!.clips.size)
        assertTrue(!history.canRedo)
    }

    @Test
    fun saveTrashAndRestore() {
        val p = StudioProgram.create(8_000).withClips(listOf(clip(0, 2_000)))
        store.save(p)
        assertEquals(listOf(p.id), store.list().programs.map { it.id })

        // After moveToTrash, the default list, which reads the store root, no longer shows the
        // program.
        store.moveToTrash(p)
        assertTrue(store.list().programs.isEmpty())
        // The trash holds exactly one entry for this program, and restore takes that entry.
        val trashed = store.trash.listFiles()!!.single()
        assertEquals(listOf(p.id), store.list(store.trash).programs.map { it.id })

        // restore keeps the program's id and clips, brings it back into the default list and
        // empties the trash.
        val restored = store.restore(trashed)
        assertEquals(p.id, restored.id)
        assertEquals(p.clips, store.list().programs.single().clips)
        assertTrue(store.list(store.trash).programs.isEmpty())
    }

    @Test
    fun exportToShareFileAndImportAgain() = runBlocking {
        // Two clips: the second starts at 2 s and uses palette colour 1, so the order and colours
        // of both are checked after the round trip.
        val p = song(StudioProgram.create(6_000)).withClips(listOf(clip(0, 1_500), clip(2_000, 1_000, StudioColor.palette[1])))
        // Export: the bundle is staged, then copied to the document the user picked.
        val staged = File(context.cacheDir, "night-drive.belnefenlight")
        // Writes the staged bundle with keyService.keys. The same keys are passed to the import
        // below.
        StudioBundle.write(staged, p, keyService.keys)
        val picked = Uri.parse("content://documents/night-drive")
        val written = ByteArrayOutputStream()
        // Registers a byte sink for the picked URI, so whatever writeStudioExport writes can be
        // fed back in as the incoming file.
        shadowOf(context.contentResolver).registerOutputStream(picked, written)
        writeStudioExport(staged, this, { context.contentResolver.openOutputStream(picked) }, {})
        // Export removes the staged copy once it has been written to the picked document.
        assertTrue(!staged.exists())

        // Import: the shared file comes back as a content URI, which is read twice to check it held still.
        val incoming = Uri.parse("content://downloads/night-drive")
        // A supplier rather than one stream, so each time import opens the URI it reads from the
        // first byte.
        shadowOf(context.contentResolver).registerInputStreamSupplier(incoming) { written.toByteArray().inputStream() }
        val imported = StudioImportTransactions(store).import(
            UUID.randomUUID().toString(), incoming.toString(), { context.contentResolver.openInputStream(incoming)!! },
            keyService.keys, keyService::ensure, { StudioAudio.inspect(it) },
        )
        // The imported program gets a new id rather than reusing the id of the exported one.
        assertTrue(imported.id != p.id)
        // Clips are compared only on start, duration and colour, leaving their other fields out.
        assertEquals(p.clips.map { Triple(it.startMs, it.durationMs, it.color) }, imported.clips.map { Triple(it.startMs, it.durationMs, it.color) })
        assertEquals("Night Drive", imported.title)
        assertEquals(listOf(imported.id), store.list().programs.map { it.id })
    }

    @Test
    fun importAudioAndAnalyseBeats() {
        // 8 s with a strike every 500 ms gives 16 beats, which is 120 BPM.
        val pcm = clickTrack(seconds = 8, beatMs = 500)
        val prepared = StudioAudioTransactions(store).prepare(
            UUID.randomUUID().toString(), "Clicks",
            copy = { it.writeBytes(pcm) },
            duration = { file -> shadowAudio(file, pcm); StudioAudio.duration(file) },
        )
        // Worked value: 128,000 bytes / 2 = 64,000 samples, and 64,000 × 1000 / 8000 = 8000 ms.
        assertEquals(8_000, prepared.durationMs)

        val p = StudioImports.finish(store, prepared, 0, 8_000, "Clicks")
        val analysis = p.json().getJSONObject("analysis")
        // 60,000 / 500 = 120 BPM, accepted within ±3.
        assertEquals(120.0, analysis.getDouble("bpm"), 3.0)
        val beats = analysis.getJSONArray("beatsMs").let { a -> List(a.length()) { a.getInt(it) } }
        // At least 12 of the 16 beats must be detected.
        assertTrue(beats.size >= 12)
        // Each gap between neighbouring detected beats must lie within 40 ms of 500.
        beats.zipWithNext { a, b -> assertEquals(500.0, (b - a).toDouble(), 40.0) }
        assertTrue(p.clips.isNotEmpty())
        assertNotNull(store.audio(p))
        assertEquals(listOf(p.id), store.list().programs.map { it.id })
    }

    @Test
    fun loadSamplesFromTheService() {
        val samples = StudioSamples(store.root)
        val items = samples.load()
        // The sample list from the Backend started in up() has exactly these two ids, in this
        // order.
        assertEquals(listOf("sample-pulse", "sample-tide"), items.map { it.id })
        assertTrue(!samples.isDownloaded(items[0]))

        val target = File(context.cacheDir, "sample.audio")
        // Writes the sample's audio to target. After that, isDownloaded reports true for it.
        samples.materialize(items[0], target)
        assertEquals("RIFF", target.readBytes().copyOf(4).toString(Charsets.US_ASCII))
        assertTrue(samples.isDownloaded(items[0]))
    }

    @Test
    @Config(shadows = [WavFileExtractor::class])
    fun loadTheBundledExample() = runBlocking {
        // The work state is marked library-loaded before loadStudioExample runs.
        val workState = StudioWorkState().apply { libraryLoaded = true }
        val programs = mutableStateOf(emptyList<StudioProgram>())
        val queue = mutableStateOf(emptyList<String>())
        // The WavFileExtractor config lets the media extractor read the example's WAV audio, which
        // the test itself never registers.
        loadStudioExample(workState, context, store, keyService, programs, queue)
        assertEquals(null, workState.exampleError)
        val demo = programs.value.single()
        assertEquals("ai-music-demo-v1", demo.bundledExampleID)
        assertEquals("AI音乐演示", demo.title)
        assertNotNull(store.audio(demo))
        assertEquals(listOf(demo.id), queue.value)
        // Once loaded it is not imported again.
        loadStudioExample(workState, context, store, keyService, programs, queue)
        // The second call adds nothing, so the store still lists one program.
        assertEquals(1, store.list().programs.size)
    }

    @Test
    fun playSendsFramesToTheLights() {
        // A light stick in reach, connected over Bluetooth LE.
        shadowOf(context as Application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val service = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")
        val write = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb")
        // A SWITCHABLE profile that matches light's name "Luma-01" through the "Luma" prefix.
        val profile = LightProtocolProfile("lumaband", "lumaband", "LumaBand", LightMode.SWITCHABLE, service,
            writeCharacteristics = listOf(write), prefixes = listOf("Luma"))
        val light = StandInLight(context, "C0:FF:EE:00:00:01", "Luma-01", service, write)
        val controller = NativeLightBleController(context, profiles = listOf(profile), listener = {})
        // The scan starts before the light advertises, and connect comes last. Idling the main
        // looper for 1 s lets the callbacks run.
        controller.startScan(); light.advertise(); controller.connect(light.address)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        val pcm = clickTrack(seconds = 4)
        val audio = File(store.media.apply { mkdirs() }, "clicks.wav").apply { writeBytes(pcm) }
        shadowAudio(audio, pcm)
        // audioFilename names the click track in store.media, so opening the program finds its
        // audio.
        val p = StudioProgram.create(4_000).changed { it.put("audioFilename", audio.name) }
            .withClips(listOf(clip(0, 4_000, StudioColor.palette[2])))
        // Each frame goes to the light as a colour command, scaled as the studio's frame sink does.
        val sent = mutableListOf<LightCommand>()
        // ready always reports true. send turns a frame's 0–1 colour channels into 0–255 and its
        // brightness into a percentage; for example, 0.5 becomes 127.5, which rounds to 128.
        val transport = StudioTransport(
            context, store, ready = { true },
            send = { frame ->
                val command = LightCommand.SetColor(LightRgbColor((frame.color.r * 255.0).roundToInt(), (frame.color.g * 255.0).roundToInt(),
                    (frame.color.b * 255.0).roundToInt()), (frame.brightness * 100).roundToInt(), true)
                sent += command
                controller.write(light.address, command)
            },
            cancelFrames = {}, stopOutput = {}, scope = CoroutineScope(Dispatchers.Unconfined), startOutput = {},
        )
        transport.open(p)
        transport.play()
        // Idling the looper lets play's posted work run before playing is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(transport.playing)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_000))
        // tick updates position after 1 s of looper time. The 900–1100 ms window leaves room for
        // rounding and start-up delay.
        transport.tick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertTrue(transport.position in 900..1_100)
        val frame = StudioFrameRenderer.frame(p, transport.position)
        // At that position, the frame renderer shows the only clip's palette colour 2.
        assertEquals(StudioColor.palette[2], frame.color)
        // The single command sent is re-encoded with the same encoder, and the light must have
        // received exactly those payloads. sent.single also requires that exactly one command went
        // out.
        val expected = (BuiltInLightCommandEncoder().encode(profile, light.address, sent.single()) as LightCommandEncodeResult.Success).command.payloads
        assertTrue(light.written.isNotEmpty())
        assertEquals(expected.map { it.toList() }, light.written.map { it.toList() })
        assertEquals(LightRgbColor(0x8E, 0xB8, 0xF4), (sent.single() as LightCommand.SetColor).color)
    }
}
