/*
 * Reads and writes share bundles: zip archives holding manifest.json, an encrypted
 * program.yaolight and at most one audio.* file. The constructor opens the archive and checks
 * every entry, size, hash and manifest link before keeping the manifest and program bytes. The
 * open ZipFile stays shared by shared and writeAudio until close is called. The companion's write
 * builds a bundle in the reverse order: audio first, then the sealed program, then the manifest
 * that describes both. Reads and copies go through copyBounded, so no stream can grow past its
 * cap.
 */
package com.belnefen.lightcontrol.studio

import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.io.OutputStream
import java.nio.file.Files
import java.security.MessageDigest
import java.util.UUID
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlin.io.use

class StudioBundle(file: File) : Closeable {
    private val archive: ZipFile
    val manifest: JSONObject
    val programData: ByteArray

    init {
        // The path must be a regular file, not a symbolic link, and 1..MAX_ARCHIVE bytes long
        // before the zip is opened.
        require(!Files.isSymbolicLink(file.toPath()) && file.isFile && file.length() in 1..MAX_ARCHIVE) { "分享包过大或无法读取" }
        archive = ZipFile(file)
        try {
            val entries = mutableMapOf<String, ZipEntry>()
            var total = 0L
            // Allows at most three distinct, non-directory entries: the manifest, the program and
            // one audio path. A repeated name is rejected.
            archive.entries().asSequence().forEach { entry ->
                require(entries.size < 3 && !entry.isDirectory && !entries.containsKey(entry.name) &&
                    (entry.name in audioPaths || entry.name in listOf("manifest.json", "program.yaolight"))) { "分享包包含无效条目" }
                val limit = when (entry.name) {
                    "manifest.json" -> 64_000L
                    "program.yaolight" -> 20_000_000L
                    else -> MAX_AUDIO
                }
                require(entry.size in 1..limit) { "分享包过大或长度无效" }
                // Adds up declared sizes only. read later checks that the bytes actually inflated
                // match each declared size and CRC.
                total += entry.size
                require(total <= MAX_ARCHIVE)
                entries[entry.name] = entry
            }
            require(entries.containsKey("manifest.json") && entries.containsKey("program.yaolight")) { "分享包不完整" }
            // The 64,000 cap matches the per-entry limit checked above.
            manifest = JSONObject(read("manifest.json", 64_000).toString(Charsets.UTF_8))
            require(manifest.string("format") == "belnefen-light-bundle" && manifest.integer("schemaVersion") == 1) { "分享包版本不支持" }
            val p = manifest.getJSONObject("program")
            validateAsset(p, "program.yaolight", entries.getValue("program.yaolight").size)
            programData = read("program.yaolight", 20_000_000)
            // The hash must match the manifest, and StudioShareCodec.keyId must recognise the
            // program bytes before the bundle is accepted.
            require(sha256(programData) == p.string("sha256") && StudioShareCodec.keyId(programData) != null) { "节目文件已损坏" }
            val audio = manifest.optJSONObject("audio")
            // Without an audio object, exactly two entries are allowed, and audioForProgramID must
            // be absent or JSON null.
            if (audio != null) {
                val path = audio.string("path")
                // A linked audio needs all three entries. audioForProgramID must equal the program
                // id, ignoring case. The audio id must differ from the program id.
                require(entries.size == 3 && path in audioPaths && entries.containsKey(path) &&
                    manifest.string("audioForProgramID").equals(p.string("id"), true) &&
                    !audio.string("id").equals(p.string("id"), true)) { "音乐与灯光关联不一致" }
                validateAsset(audio, path, entries.getValue(path).size)
            } else require(entries.size == 2 && manifest.isNull("audioForProgramID")) { "分享包包含未关联的内容" }
        } catch (error: Exception) {
            // The constructor throws, so the caller never gets an object to close. The archive is
            // closed here to release the file.
            archive.close(); throw error
        }
    }

    private fun validateAsset(asset: JSONObject, path: String, size: Long) {
        // The hash must be exactly 64 lowercase hex characters, which is the form toHex produces.
        require(validUuid(asset.string("id")) && asset.string("path") == path &&
            asset.integer("size").toLong() == size && asset.string("sha256").matches(Regex("[0-9a-f]{64}"))) { "分享包校验信息无效" }
    }

    private fun read(path: String, limit: Int): ByteArray {
        val entry = archive.getEntry(path) ?: throw IOException("分享包不完整")
        val output = ByteArrayOutputStream(); val crc = CRC32()
        return archive.getInputStream(entry).use {
            // The limit is the fixed cap for the entry type, not the declared size. A stream
            // shorter or longer than entry.size within the cap is caught by the next check.
            val written = copyBounded(it, output, limit.toLong(), crc = crc)
            require(written == entry.size && crc.value == entry.crc) { "分享包校验失败" }
            output.toByteArray()
        }
    }

    /**
     * Decrypts the program with keys::resolve. It then requires bundledAudio inside the decrypted
     * JSON and the manifest's audio to be both absent, or both present and matching.
     */
    fun shared(keys: StudioShareKeys): JSONObject {
        val shared = JSONObject(StudioShareCodec.open(programData, keys::resolve).toString(Charsets.UTF_8))
        val audio = manifest.optJSONObject("audio")
        val shareAudio = shared.optJSONObject("bundledAudio")
        val alignmentValid = audio != null && shareAudio != null &&
            shareAudio.string("id").equals(audio.string("id"), true) &&
            shareAudio.string("sha256") == audio.string("sha256") &&
            shareAudio.integer("size") == audio.integer("size") &&
            shareAudio.integer("sourceStartMs") in 0..3_600_000 &&
            shareAudio.integer("lightAdvanceMs") in -3_600_000..3_600_000
        require(if (audio == null || shareAudio == null) audio == null && shareAudio == null else alignmentValid) { "音乐与灯光关联不一致" }
        return shared
    }

    /**
     * Extracts the audio into a new file, streaming it through SHA-256 and CRC32. The file is
     * deleted if any check fails.
     */
    fun writeAudio(destination: File) {
        val audio = manifest.optJSONObject("audio") ?: throw IOException("没有可导入的音乐")
        val entry = archive.getEntry(audio.string("path"))
        val digest = MessageDigest.getInstance("SHA-256"); val crc = CRC32()
        // createNewFile returns false for an existing file, so an existing destination is never
        // overwritten.
        require(destination.createNewFile()) { "临时音源已存在" }
        try {
            val size = destination.outputStream().use {
                val result = archive.getInputStream(entry).use { source ->
                    copyBounded(source, it, audio.integer("size").toLong(), digest, crc)
                }
                // The data is synced to disk before the size and hash checks, so a passing result
                // refers to stored bytes.
                it.fd.sync(); result
            }
            require(size == entry.size && crc.value == entry.crc && digest.digest().toHex() == audio.string("sha256")) { "音源校验失败" }
        } catch (error: Exception) {
            destination.delete(); throw error
        }
    }

    override fun close() = archive.close()

    companion object {
        // MAX_ARCHIVE covers the largest parts together: 350,000,000 + 20,000,000 + 64,000 =
        // 370,064,000, which fits under 371,000,000.
        const val MAX_ARCHIVE = 371_000_000L; const val MAX_AUDIO = 350_000_000L
        // Yields names such as audio.mp3 and audio.flac, the only audio entry names the reader
        // accepts.
        private val audioPaths = setOf("caf", "mp3", "m4a", "wav", "aif", "aiff", "flac").map { "audio.$it" }.toSet()

        fun sha256(data: ByteArray) = MessageDigest.getInstance("SHA-256").digest(data).toHex()
        // Each byte becomes two lowercase hex digits, so a 32-byte digest gives 64 characters.
        private fun ByteArray.toHex() = joinToString("") { "%02x".format(it) }

        // Audio is written first because its id, size and hash must go into the shared JSON before
        // that JSON is sealed with keys.current().
        fun write(destination: File, p: StudioProgram, keys: StudioShareKeys, audio: File? = null) {
            val shared = StudioShareCodec.shared(p)
            // The source audio is validated before the destination exists, so a rejected source
            // leaves no file behind.
            if (audio != null) require(audio.isFile && !Files.isSymbolicLink(audio.toPath()) && audio.length() in 1..MAX_AUDIO &&
                "audio.${audio.extension.lowercase()}" in audioPaths) { "这份音源无法打包，请重新导入音乐。" }
            require(destination.createNewFile()) { "分享文件已存在" }
            try {
                destination.outputStream().use { out ->
                    ZipOutputStream(out).use { zip ->
                        val audioAsset = audio?.let {
                            val path = "audio.${it.extension.lowercase()}"; val digest = MessageDigest.getInstance("SHA-256")
                            val size = it.length()
                            zip.putNextEntry(ZipEntry(path))
                            val written = it.inputStream().use { input -> copyBounded(input, zip, MAX_AUDIO, digest) }
                            zip.closeEntry()
                            // The size is taken before copying, so a source that grows or shrinks
                            // during export fails here.
                            require(written == size) { "导出时音源发生变化，请重试。" }
                            assetEntry(path, written, digest.digest().toHex())
                        }
                        audioAsset?.let {
                            shared.put("bundledAudio", JSONObject().put("id", it.get("id")).put("size", it.get("size"))
                                .put("sha256", it.get("sha256")).put("sourceStartMs", p.sourceStartMs).put("lightAdvanceMs", p.lightAdvanceMs))
                        }
                        val key = keys.current()
                        val encrypted = StudioShareCodec.seal(shared.toString().toByteArray(Charsets.UTF_8), key.first, key.second)
                        addEntry(zip, "program.yaolight", encrypted)
                        val programAsset = assetEntry("program.yaolight", encrypted.size.toLong(), sha256(encrypted))
                        val manifest = JSONObject().put("format", "belnefen-light-bundle").put("schemaVersion", 1)
                            .put("program", programAsset)
                        // Links the audio to the program asset's id, which is the relation the
                        // constructor checks. Each asset gets its own random UUID.
                        if (audioAsset != null) manifest.put("audio", audioAsset).put("audioForProgramID", programAsset.get("id"))
                        addEntry(zip, "manifest.json", manifest.toString().toByteArray())
                        // The zip is finished and synced first, so the size check below reads the
                        // complete file.
                        zip.finish(); zip.flush(); out.fd.sync()
                    }
                }
                // On any failure the partly written bundle is deleted, and the error is rethrown.
                require(destination.length() <= MAX_ARCHIVE) { "分享包超过大小限制" }
            } catch (error: Exception) {
                destination.delete(); throw error
            }
        }

        private fun assetEntry(path: String, size: Long, hash: String) = JSONObject().put("id", UUID.randomUUID().toString())
            .put("path", path).put("size", size).put("sha256", hash)

        private fun addEntry(zip: ZipOutputStream, path: String, bytes: ByteArray) {
            zip.putNextEntry(ZipEntry(path)); zip.write(bytes); zip.closeEntry()
        }

        // Copies at most [limit] bytes, feeding the optional digest and checksum; stops when the thread is interrupted.
        internal fun copyBounded(input: InputStream, output: OutputStream, limit: Long, digest: MessageDigest? = null, crc: CRC32? = null): Long {
            // A read that would push the total past the limit throws. With limit 100 and total 90,
            // a 20-byte read throws, because 20 > 10. A zero-length read loops again without
            // counting.
            val buffer = ByteArray(65_536); var total = 0L
            while (true) {
                if (Thread.currentThread().isInterrupted) throw InterruptedIOException("操作已取消")
                val count = input.read(buffer); if (count < 0) break; if (count == 0) continue
                if (count > limit - total) throw IOException("文件过大或长度不一致")
                output.write(buffer, 0, count); digest?.update(buffer, 0, count); crc?.update(buffer, 0, count); total += count
            }
            return total
        }
    }
}
