/*
 * Fetches a sample manifest from one allowed host and drops samples whose audio returns 404 or
 * 410. It copies a chosen sample's audio to a destination through a size-bounded disk cache. Cache
 * files are named by a SHA-256 of the sample's id, version and audio URL, so isDownloaded and
 * materialize agree on the file. connect follows redirects by hand and validate checks the status,
 * type and declared size before a body is read. materialize evicts old entries, downloads to a
 * temporary part file and moves it into place before copying it out.
 */
package com.belnefen.lightcontrol.studio

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID

import com.belnefen.lightcontrol.network.ApiConfig

import org.json.JSONArray
import org.json.JSONObject

class StudioSamples(root: File) {
    private val cache = File(root, "SampleAudioCache")

    init {
        // A symlinked cache directory is rejected before anything is created, and check fails if
        // the directory can neither be found nor made.
        require(!Files.isSymbolicLink(cache.toPath()))
        check(cache.isDirectory || cache.mkdirs())
    }

    fun isDownloaded(sample: StudioSample): Boolean {
        // The key input must match the identity built in materialize byte for byte, or a cached
        // file is never recognised.
        val key = StudioBundle.sha256(
            JSONArray(listOf(sample.id, sample.version, sample.audioURL)).toString().toByteArray(Charsets.UTF_8)
        )
        val file = File(cache, "sample-$key.audio")
        // length() gives 0 for a missing file, so missing or empty files fail the 1..MAX_AUDIO
        // range.
        val size = file.length()
        return file.isFile && !Files.isSymbolicLink(file.toPath()) && size in 1..MAX_AUDIO
    }

    private fun connect(url: URL, method: String): HttpURLConnection {
        // At most five requests are made, so four redirects are followed; if the fifth response is
        // also a redirect, the loop ends in an error.
        var current = url
        // Redirects are followed by hand so every hop is checked against the allowed host.
        repeat(5) {
            if (Thread.currentThread().isInterrupted) throw InterruptedIOException("操作已取消")
            require(allowed(current)) { "示例地址无效" }
            val connection = (current.openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = false
                connectTimeout = 15_000
                readTimeout = 30_000
                useCaches = false
                requestMethod = method
            }
            try {
                // Any non-redirect status, including 404, is returned still open, and the caller
                // must disconnect it.
                if (connection.responseCode !in intArrayOf(301, 302, 303, 307, 308)) return connection
                val redirected = connection.getHeaderField("Location") ?: error("示例服务响应无效")
                // A relative Location is resolved against the current URL, and the next pass
                // checks the result with allowed.
                current = URL(current, redirected)
            } catch (error: Exception) {
                connection.disconnect()
                throw error
            }
            connection.disconnect()
        }
        error("示例重定向过多")
    }

    private fun validate(c: HttpURLConnection) {
        require(c.responseCode == 200) {
            if (c.responseCode in intArrayOf(404, 410)) {
                "这份示例已下架，请刷新列表。"
            } else {
                "示例服务暂时不可用，请稍后重试。"
            }
        }
        // Parameters and case are dropped, so "Audio/MPEG; charset=x" becomes "audio/mpeg".
        val type = c.contentType?.substringBefore(';')?.lowercase().orEmpty()
        require(type.startsWith("audio/") || type == "application/octet-stream") { "示例音源类型无效" }
        // An unknown length is -1 and passes; the download then relies on the MAX_AUDIO bound
        // given to copyBounded.
        require(c.contentLengthLong <= MAX_AUDIO) { "这份示例音源过大" }
    }

    fun load(): List<StudioSample> {
        var connection = connect(URL(ApiConfig.url(MANIFEST)), "GET")
        val items = try {
            // A missing manifest yields an empty list rather than an error; the finally block
            // still disconnects.
            if (connection.responseCode in intArrayOf(404, 410)) return emptyList()
            require(connection.responseCode == 200) { "示例服务暂时不可用，请稍后重试。" }
            val output = ByteArrayOutputStream()
            connection.inputStream.use { StudioBundle.copyBounded(it, output, 1_048_576) }
            parse(output.toByteArray())
        } finally {
            connection.disconnect()
        }
        // Keep only samples whose audio is still reachable and valid.
        return items.filter { sample ->
            connection = connect(URL(sample.audioURL), "HEAD")
            try {
                if (connection.responseCode in intArrayOf(404, 410)) return@filter false
                validate(connection)
            } finally {
                connection.disconnect()
            }
            true
        }
    }

    /**
     * Calls on one instance run one at a time, so eviction and downloads cannot interleave;
     * isDownloaded takes no lock.
     */
    @Synchronized
    fun materialize(sample: StudioSample, destination: File) {
        val activity = StudioCacheControl.beginTask()
        try {
            val identity = JSONArray(listOf(sample.id, sample.version, sample.audioURL)).toString()
            val key = StudioBundle.sha256(identity.toByteArray(Charsets.UTF_8))
            val cached = File(cache, "sample-$key.audio")
            val size = cached.length()
            if (cached.isFile && !Files.isSymbolicLink(cached.toPath()) && size in 1..MAX_AUDIO) {
                // Without REPLACE_EXISTING this throws if the destination already exists.
                Files.copy(cached.toPath(), destination.toPath())
                // Refreshing the timestamp makes this entry the newest, so it is evicted last.
                cached.setLastModified(System.currentTimeMillis())
                return
            }
            // Only exact cache names count, so leftover part files are neither summed nor evicted.
            val entries = (cache.listFiles() ?: emptyArray())
                .filter { it.name.matches(Regex("sample-[a-f0-9]{64}\\.audio")) && it.isFile && !Files.isSymbolicLink(it.toPath()) }
                .sortedBy { it.lastModified() }
            var total = entries.sumOf { it.length() }
            // Evict oldest entries first until a full-size download fits, and drop entries older than 30 days.
            entries.forEach { file ->
                if (total + MAX_AUDIO > MAX_CACHE || System.currentTimeMillis() - file.lastModified() > 30L * 24 * 60 * 60 * 1000) {
                    val bytes = file.length()
                    // A failed delete throws and aborts before any download.
                    check(file.delete())
                    total -= bytes
                }
            }
            require(total + MAX_AUDIO <= MAX_CACHE) { "示例缓存空间不足" }
            // The part file lives in the cache directory, so the atomic move stays on one
            // filesystem.
            val temporary = File(cache, "download-${UUID.randomUUID()}.part")
            try {
                val connection = connect(URL(sample.audioURL), "GET")
                try {
                    validate(connection)
                    // This bounds the whole transfer at 180 seconds, checked before each read;
                    // readTimeout only bounds a single stalled read.
                    val deadline = System.nanoTime() + 180_000_000_000L
                    FileOutputStream(temporary).use { output ->
                        connection.inputStream.use { input ->
                            val copied = StudioBundle.copyBounded(
                                object : FilterInputStream(input) {
                                    override fun read(value: ByteArray, offset: Int, length: Int): Int {
                                        if (System.nanoTime() > deadline) throw IOException("示例下载超时")
                                        return super.read(value, offset, length)
                                    }
                                },
                                output,
                                MAX_AUDIO,
                            )
                            // A known Content-Length must equal the bytes copied, so a truncated
                            // body is rejected.
                            require(copied > 0 && (connection.contentLengthLong < 0 || copied == connection.contentLengthLong)) {
                                "示例下载不完整"
                            }
                            // Content is flushed to disk before the file gets its final name.
                            output.fd.sync()
                        }
                    }
                } finally {
                    connection.disconnect()
                }
                // Readers see either no cache file or the complete one, never a partial download.
                Files.move(
                    temporary.toPath(),
                    cached.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
                Files.copy(cached.toPath(), destination.toPath())
            } finally {
                // Only a part file left by a failed download or move still exists here.
                temporary.takeIf(File::exists)?.delete()
            }
        } finally {
            activity.close()
        }
    }

    companion object {
        const val MANIFEST =
            "https://samples.example/light-studio-samples/20260905/manifest.json"
        const val MAX_AUDIO = 64L * 1024L * 1024L
        private const val MAX_CACHE = 256L * 1024L * 1024L

        fun allowed(url: URL): Boolean {
            val manifest = URL(ApiConfig.url(MANIFEST))
            // Port -1 means the scheme's default, so for the https manifest only 443 is accepted
            // either way.
            return url.protocol == manifest.protocol &&
                url.host.equals(manifest.host, true) &&
                url.userInfo == null &&
                url.port in intArrayOf(-1, manifest.defaultPort, manifest.port)
        }

        fun parse(data: ByteArray): List<StudioSample> {
            require(data.size <= 1_048_576) { "示例目录过大" }
            val root = JSONObject(String(data, Charsets.UTF_8))
            require(root.integer("schemaVersion") == 1) { "示例目录版本不支持" }
            val programs = root.getJSONArray("programs")
            // Programs are capped at 100 entries.
            require(programs.length() <= 100)
            val ids = mutableSetOf<String>()
            val result = programs.objects().map { item ->
                val id = item.string("id")
                val title = item.string("title")
                val audioURL = item.string("audioURL")
                // A duplicate id makes ids.add return false, so one bad item rejects the whole
                // manifest; artist and version are not checked and may be empty.
                require(id.isNotEmpty() && title.isNotEmpty() && ids.add(id) && allowed(URL(audioURL))) {
                    "示例目录内容无效"
                }
                val artist = item.string("artist")
                val version = item.string("version")
                StudioSample(id, title, artist, version, audioURL)
            }
            return result
        }
    }
}
