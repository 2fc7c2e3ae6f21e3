/*
 * Checks the studio's refusal paths with real objects under Robolectric: a bundle or share code
 * with altered bytes, a share sealed with a key id the app lacks, audio over an hour long, and the
 * program's clip and share-schema rules. JUnit makes a fresh instance for each test, so the store,
 * backend and key service are new every time. up() installs AndroidKeyStoreStandIn and starts the
 * backend before each test. Each refusal is followed by a check that the store's program list or
 * import folder stayed empty.
 */
package com.belnefen.lightcontrol.studio

import android.content.Context
import android.media.MediaMetadataRetriever
import androidx.test.core.app.ApplicationProvider
import com.belnefen.lightcontrol.auth.AuthTokenStore
import com.belnefen.lightcontrol.network.BelnefenApiClient
import com.belnefen.lightcontrol.stubs.AndroidKeyStoreStandIn
import com.belnefen.lightcontrol.stubs.Backend
import java.io.File
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/** The rules and error paths Light Studio's jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class StudioRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val store = StudioStore(File(context.filesDir, "LightStudio").apply { mkdirs() })
    private val backend = Backend()
    private val keyService by lazy {
        // The token store has no token and accepts any save, so the API client runs without a
        // signed-in user.
        StudioKeyService(context, BelnefenApiClient(object : AuthTokenStore {
            override fun save(token: String) = true
            override fun currentToken(): String? = null
            override fun clear() = Unit
        }))
    }

    @Before fun up() { AndroidKeyStoreStandIn.install(); backend.start() }
    @After fun down() = backend.stop()

    /**
     * A 5 s program with a song title, artist and version, and one 2 s purple clip. The song
     * fields are filled because fromShare refuses a blank artist, as programRules shows.
     */
    private fun shareable() = StudioProgram.create(5_000).changed {
        it.getJSONObject("song").put("title", "Tide").put("artist", "Belnefen").put("version", "1")
    }.withClips(listOf(StudioClip(startMs = 0, durationMs = 2_000, color = StudioColor.purple)))

    /**
     * Each import gets a fresh transaction id and a content URI named after the file. The stream
     * lambda reopens the file on each call. keyService::ensure is passed so the import can ask for
     * a key it does not have.
     */
    private fun import(file: File) = StudioImportTransactions(store).import(
        UUID.randomUUID().toString(), "content://downloads/${file.name}", { file.inputStream() },
        keyService.keys, keyService::ensure, { StudioAudio.inspect(it) },
    )

    @Test
    fun damagedBundleIsRefusedAndNothingIsSaved() {
        val good = File(context.cacheDir, "good.zip").also { StudioBundle.write(it, shareable(), keyService.keys) }
        // The same archive with one byte of the sealed program changed; the manifest still names the old digest.
        val damaged = File(context.cacheDir, "damaged.zip")
        // Copies every entry unchanged except program.yaolight. Its last byte goes up by one, and
        // toByte wraps 127 to -128. The archive still opens, but that entry no longer matches its
        // recorded digest.
        ZipFile(good).use { zip ->
            ZipOutputStream(damaged.outputStream()).use { out ->
                zip.entries().asSequence().forEach { entry ->
                    val bytes = zip.getInputStream(entry).readBytes()
                    if (entry.name == "program.yaolight") bytes[bytes.size - 1] = (bytes.last() + 1).toByte()
                    out.putNextEntry(ZipEntry(entry.name)); out.write(bytes); out.closeEntry()
                }
            }
        }
        // The import must fail with the damaged-program message and save nothing.
        val error = assertThrows(IllegalArgumentException::class.java) { import(damaged) }
        assertEquals("节目文件已损坏", error.message)
        assertTrue(store.list().programs.isEmpty())
        // A plain share code with a changed byte fails its seal.
        val code = StudioShareCodec.encode(shareable(), keyService.keys).also { it[30] = (it[30] + 1).toByte() }
        // Byte 30 of a valid code is raised by one, and decode must throw instead of returning a
        // program.
        assertThrows(StudioShareException::class.java) { StudioShareCodec.decode(code, keyService.keys) }
    }

    @Test
    fun unknownShareKeyAsksTheServerThenRefuses() {
        // Sealed under key id 99 with the 32-byte key 0, 1, …, 31, which the key service does not
        // hold at the start of the test.
        val code = StudioShareCodec.seal(
            StudioShareCodec.shared(shareable()).toString().toByteArray(), 99L, ByteArray(32) { it.toByte() },
        )
        val file = File(context.cacheDir, "newer.belnefenlight").apply { writeBytes(code) }
        val error = assertThrows(StudioShareException::class.java) { import(file) }
        assertEquals("这个节目使用了更新的密钥，请联网后重新打开。", error.message)
        // The import is expected to ask the backend's share-key path before refusing.
        assertTrue(backend.received.any { it.path == "/2/api/v1/light-studio/share-key" })
        // The key list the server sent is installed, and it survives in the encrypted cache.
        assertTrue(keyService.keys.contains(2L))
        // A second service, built from the same context with no shared in-memory state, must read
        // both key 2 and key 1 back from the cache.
        val reopened = StudioKeyService(context, BelnefenApiClient(object : AuthTokenStore {
            override fun save(token: String) = true
            override fun currentToken(): String? = null
            override fun clear() = Unit
        }))
        assertTrue(reopened.keys.contains(2L) && reopened.keys.contains(1L))
        assertTrue(store.list().programs.isEmpty())
    }

    @Test
    fun audioLongerThanAnHourIsRefusedAndRolledBack() {
        val transactions = StudioAudioTransactions(store)
        val error = assertThrows(IllegalArgumentException::class.java) {
            // The copy step writes a 1 s click track. The duration step then registers 3_600_001
            // ms for the file's path, one millisecond past an hour, before StudioAudio.duration
            // reads it.
            transactions.prepare(UUID.randomUUID().toString(), "Long set", copy = { it.writeBytes(clickTrack(1)) }, duration = { file ->
                ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.path), MediaMetadataRetriever.METADATA_KEY_DURATION, "3600001")
                StudioAudio.duration(file)
            })
        }
        // The message gives the accepted range: more than 0.05 s and no more than one hour.
        assertEquals("请选择超过 0.05 秒且不超过一小时、包含声音的媒体文件。", error.message)
        // No "audio-" file may be left behind in the imports folder.
        assertTrue(store.imports.listFiles().orEmpty().none { it.name.startsWith("audio-") })
        // The failed import leaves nothing open, so the next one can begin.
        val pcm = clickTrack(2)
        // This is the same transactions object. shadowAudio registers the 2 s track's real length,
        // so durationMs reads 2_000.
        val next = transactions.prepare(UUID.randomUUID().toString(), "Short", copy = { it.writeBytes(pcm) },
            duration = { file -> shadowAudio(file, pcm); StudioAudio.duration(file) })
        assertEquals(2_000, next.durationMs)
    }

    @Test
    fun programRules() {
        val p = StudioProgram.create(10_000)
        // Clips may touch but not overlap, and must stay inside the program.
        val touching = p.withClips(listOf(StudioClip(startMs = 0, durationMs = 1_000, color = StudioColor.purple),
            StudioClip(startMs = 1_000, durationMs = 1_000, color = StudioColor.black)))
        // The first clip's end (1_000) equals the second clip's start, and both clips are
        // accepted.
        assertEquals(2, touching.clips.size)
        assertThrows(IllegalArgumentException::class.java) {
            // 0 + 1_500 overruns the next clip's start at 1_000 by 500 ms.
            p.withClips(listOf(StudioClip(startMs = 0, durationMs = 1_500, color = StudioColor.purple),
                StudioClip(startMs = 1_000, durationMs = 1_000, color = StudioColor.black)))
        }
        assertThrows(IllegalArgumentException::class.java) {
            // 9_500 + 1_000 = 10_500, past the 10_000 ms program.
            p.withClips(listOf(StudioClip(startMs = 9_500, durationMs = 1_000, color = StudioColor.purple)))
        }
        // Shares of schema 1 to 3 are read; a newer one is not, nor one without a song's artist.
        val shared = StudioShareCodec.shared(shareable())
        assertEquals("Tide", StudioProgram.fromShare(shared).title)
        // JSONObject.put changes shared in place, so schemaVersion stays 4 until the next line
        // sets it back.
        assertThrows(IllegalArgumentException::class.java) { StudioProgram.fromShare(shared.put("schemaVersion", 4)) }
        // The schema is back to 1 and the artist is blank, so the refusal comes from the artist
        // alone.
        shared.put("schemaVersion", 1).getJSONObject("song").put("artist", " ")
        assertThrows(IllegalArgumentException::class.java) { StudioProgram.fromShare(shared) }
    }
}
