package com.belnefen.lightcontrol.studio

import android.content.Context
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.belnefen.lightcontrol.auth.AuthTokenStore
import com.belnefen.lightcontrol.network.BelnefenApiClient
import com.belnefen.lightcontrol.stubs.AndroidKeyStoreStandIn
import com.belnefen.lightcontrol.stubs.Backend
import java.io.File
import java.time.Duration
import java.util.UUID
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
    private val store = StudioStore(File(context.filesDir, "LightStudio").apply { mkdirs() })
    private val backend = Backend()
    private val tokens = object : AuthTokenStore {
        override fun save(token: String) = true
        override fun currentToken(): String? = null
        override fun clear() = Unit
    }
    private val keyService by lazy { StudioKeyService(context, BelnefenApiClient(tokens)) }

    @Before fun up() { AndroidKeyStoreStandIn.install(); backend.start() }
    @After fun down() = backend.stop()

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
        val placed = StudioEditing.place(created, clip(1_000, 4_000))
        history.record(placed)
        val split = StudioEditing.split(placed, placed.clips.single().id, 3_000)
        assertEquals(listOf(1_000 to 3_000, 3_000 to 5_000), split.clips.map { it.startMs to it.endMs })

        val undone = history.undo(split)!!
        assertEquals(listOf(1_000 to 5_000), undone.clips.map { it.startMs to it.endMs })
        assertEquals(0, history.undo(undone)!!.clips.size)
        history.redo(created)
        assertEquals(2, history.redo(undone)!!.clips.size)
        assertTrue(!history.canRedo)
    }

    @Test
    fun saveTrashAndRestore() {
        val p = StudioProgram.create(8_000).withClips(listOf(clip(0, 2_000)))
        store.save(p)
        assertEquals(listOf(p.id), store.list().programs.map { it.id })

        store.moveToTrash(p)
        assertTrue(store.list().programs.isEmpty())
        val trashed = store.trash.listFiles()!!.single()
        assertEquals(listOf(p.id), store.list(store.trash).programs.map { it.id })

        val restored = store.restore(trashed)
        assertEquals(p.id, restored.id)
        assertEquals(p.clips, store.list().programs.single().clips)
        assertTrue(store.list(store.trash).programs.isEmpty())
    }

    @Test
    fun exportToShareFileAndImportAgain() {
        val p = song(StudioProgram.create(6_000)).withClips(listOf(clip(0, 1_500), clip(2_000, 1_000, StudioColor.palette[1])))
        val shared = File(context.cacheDir, "night-drive.belnefenlight")
        StudioBundle.write(shared, p, keyService.keys)

        val imported = StudioImportTransactions(store).import(
            UUID.randomUUID().toString(), "content://downloads/night-drive", { shared.inputStream() },
            keyService.keys, keyService::ensure, { StudioAudio.inspect(it) },
        )
        assertTrue(imported.id != p.id)
        assertEquals(p.clips.map { Triple(it.startMs, it.durationMs, it.color) }, imported.clips.map { Triple(it.startMs, it.durationMs, it.color) })
        assertEquals("Night Drive", imported.title)
        assertEquals(listOf(imported.id), store.list().programs.map { it.id })
    }

    @Test
    fun importAudioAndAnalyseBeats() {
        val pcm = clickTrack(seconds = 8, beatMs = 500)
        val prepared = StudioAudioTransactions(store).prepare(
            UUID.randomUUID().toString(), "Clicks",
            copy = { it.writeBytes(pcm) },
            duration = { file -> shadowAudio(file, pcm); StudioAudio.duration(file) },
        )
        assertEquals(8_000, prepared.durationMs)

        val p = StudioImports.finish(store, prepared, 0, 8_000, "Clicks")
        val analysis = p.json().getJSONObject("analysis")
        assertEquals(120.0, analysis.getDouble("bpm"), 3.0)
        val beats = analysis.getJSONArray("beatsMs").let { a -> List(a.length()) { a.getInt(it) } }
        assertTrue(beats.size >= 12)
        beats.zipWithNext { a, b -> assertEquals(500.0, (b - a).toDouble(), 40.0) }
        assertTrue(p.clips.isNotEmpty())
        assertNotNull(store.audio(p))
        assertEquals(listOf(p.id), store.list().programs.map { it.id })
    }

    @Test
    fun loadSamplesFromTheService() {
        val samples = StudioSamples(store.root)
        val items = samples.load()
        assertEquals(listOf("sample-pulse", "sample-tide"), items.map { it.id })
        assertTrue(!samples.isDownloaded(items[0]))

        val target = File(context.cacheDir, "sample.audio")
        samples.materialize(items[0], target)
        assertEquals("RIFF", target.readBytes().copyOf(4).toString(Charsets.US_ASCII))
        assertTrue(samples.isDownloaded(items[0]))
    }

    @Test
    @Config(shadows = [WavFileExtractor::class])
    fun loadTheBundledExample() = runBlocking {
        val workState = StudioWorkState().apply { libraryLoaded = true }
        val programs = mutableStateOf(emptyList<StudioProgram>())
        val queue = mutableStateOf(emptyList<String>())
        loadStudioExample(workState, context, store, keyService, programs, queue)
        assertEquals(null, workState.exampleError)
        val demo = programs.value.single()
        assertEquals("ai-music-demo-v1", demo.bundledExampleID)
        assertEquals("AI音乐演示", demo.title)
        assertNotNull(store.audio(demo))
        assertEquals(listOf(demo.id), queue.value)
        // Once loaded it is not imported again.
        loadStudioExample(workState, context, store, keyService, programs, queue)
        assertEquals(1, store.list().programs.size)
    }

    @Test
    fun playSendsFramesToTheLights() {
        val pcm = clickTrack(seconds = 4)
        val audio = File(store.media.apply { mkdirs() }, "clicks.wav").apply { writeBytes(pcm) }
        shadowAudio(audio, pcm)
        val p = StudioProgram.create(4_000).changed { it.put("audioFilename", audio.name) }
            .withClips(listOf(clip(0, 4_000, StudioColor.palette[2])))
        val sent = mutableListOf<StudioFrame>()
        val transport = StudioTransport(
            context, store, ready = { true }, send = { sent += it; true }, cancelFrames = {}, stopOutput = {},
            scope = CoroutineScope(Dispatchers.Unconfined), startOutput = {},
        )
        transport.open(p)
        transport.play()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(transport.playing)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_000))
        transport.tick()
        assertTrue(transport.position in 900..1_100)
        assertEquals(StudioFrameRenderer.frame(p, transport.position), sent.single())
        assertEquals(StudioColor.palette[2], sent.single().color)
    }
}
