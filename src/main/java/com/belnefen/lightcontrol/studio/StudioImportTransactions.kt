/*
 * Imports a program file into the store so that a crash or interruption at any step can be resumed
 * or rolled back. A journal file records the current transaction's phase: copying, copied,
 * prepared or aborted. A receipts ledger maps request ids to final status and content digests to
 * program ids. import copies the source into a per-request workspace and verifies it, then execute
 * stages the program, promotes its audio, atomically moves the document into the store root,
 * writes a receipt and cleans up. recover and cancel replay or abort a leftover journal. Every
 * public entry point synchronizes on one lock per root path.
 */
package com.belnefen.lightcontrol.studio

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.UUID
import kotlin.io.path.isSymbolicLink
import org.json.JSONObject

fun studioImportError(error: Exception): String {
    val message = error.message.orEmpty()
    // A message containing CJK ideographs is passed through as already user-facing. Any other
    // error gets a generic message chosen by exception type.
    if (message.any { it in '\u4e00'..'\u9fff' }) return message
    return when (error) {
        is SecurityException -> "无法读取所选文件，请重新授权后选择。"
        is IOException -> "节目文件读取或保存失败，请检查可用空间后重新选择文件。"
        else -> "节目导入失败，请检查文件是否完整并重新选择。"
    }
}

class StudioImportTransactions(
    private val store: StudioStore,
    private val checkpoint: (String) -> Unit = {}
) {
    // Interning makes every instance over an equal root path share one monitor.
    private val lock = store.root.absolutePath.intern()
    private val journal = File(store.root, ".import-active")
    private val receipts = File(store.root, ".import-receipts")

    private fun read(file: File): JSONObject {
        // A missing file has length 0, so it fails here just like an empty or oversized one.
        require(!file.toPath().isSymbolicLink() && file.length() in 1..2_000_000)
        return JSONObject(file.readText())
    }

    // Writes to a ".new" sibling, syncs it to disk and atomically replaces the target. Readers
    // therefore see either the old or the new whole file, and clean deletes a leftover journal
    // temporary.
    private fun write(file: File, value: JSONObject) {
        require(!file.toPath().isSymbolicLink())
        val bytes = value.toString().toByteArray()
        require(bytes.size <= 2_000_000)
        val temporary = File(file.parentFile, file.name + ".new")
        require(!temporary.toPath().isSymbolicLink())
        temporary.outputStream().use {
            it.write(bytes)
            it.fd.sync()
        }
        Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    }

    // A missing ledger starts with empty request and digest maps.
    private fun ledger() = if (receipts.exists()) read(receipts)
        else JSONObject().put("requests", JSONObject()).put("digests", JSONObject())

    // Returns null when the file is absent, and wraps read failures in an IOException that carries
    // a user-facing message.
    private fun liveProgram(id: String): StudioProgram? {
        require(id.validUuid()) { "导入记录无效，请重新选择文件。" }
        val file = File(store.root, "$id.json")
        if (!file.exists()) return null
        return try {
            store.read(file)
        } catch (e: Exception) {
            throw IOException("已导入的节目无法读取，请在节目库检查后重试。", e)
        }
    }

    private fun workspace(t: JSONObject): File {
        val id = t.getString("request")
        require(id.validUuid())
        val value = File(store.imports, "transaction-$id")
        require(!value.toPath().isSymbolicLink())
        return value
    }

    private fun target(t: JSONObject): File {
        val id = t.getString("target")
        require(id.validUuid())
        return File(store.root, "$id.json")
    }

    private fun hash(file: File): String = file.inputStream().use { hash(it) }

    private fun hash(input: InputStream): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Output is discarded; only the digest is needed.
        StudioBundle.copyBounded(input, object : OutputStream() {
            override fun write(b: Int) = Unit
            override fun write(b: ByteArray, off: Int, len: Int) = Unit
        }, 371_000_000L, digest)
        // Produces the SHA-256 as 64 lowercase hex characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun audio(t: JSONObject): File? {
        if (t.isNull("audio")) return null
        val name = t.getString("audio")
        // Only a 36-character hex-and-dash name with a short alphanumeric extension is accepted.
        require(Regex("[0-9a-fA-F-]{36}\\.[a-zA-Z0-9]{1,8}").matches(name))
        val value = File(store.media, name)
        require(!value.toPath().isSymbolicLink())
        return value
    }

    // Detects a document already moved into place, for resuming after a crash between the move and
    // the receipt. If a file with a different import digest occupies the target, or the promoted
    // audio is missing or altered, it throws instead of adopting the file.
    private fun committed(t: JSONObject): StudioProgram? {
        if (!target(t).exists()) return null
        val program = store.read(target(t))
        require(program.json().optString("sourceImportDigest") == t.getString("digest")) {
            "导入目标已改变，已停止恢复"
        }
        audio(t)?.let {
            require(it.isFile && hash(it) == t.getString("audioDigest")) { "导入音源不完整，无法恢复" }
        }
        return program
    }

    private fun clean(t: JSONObject, rollback: Boolean, removeJournal: Boolean = true) {
        val root = workspace(t)
        if (root.exists()) {
            require(root.isDirectory)
            // Subdirectories come before the workspace root, so the root is empty by the time it
            // is deleted. Any other nested directory, or a link, fails the require.
            listOf(File(root, "Media"), File(root, "Trash"), File(root, "Imports"), root).forEach { dir ->
                require(!dir.toPath().isSymbolicLink())
                if (dir.exists()) {
                    (dir.listFiles() ?: throw IllegalStateException("无法清理导入临时文件"))
                        .forEach { child ->
                            // Staging subdirectories of the root are removed in their own pass.
                            if (!(child.isDirectory && child.name in setOf("Media", "Trash", "Imports") && dir == root)) {
                                require(child.isFile && !child.toPath().isSymbolicLink())
                                check(child.delete())
                            }
                        }
                    check(dir.delete())
                }
            }
        }
        // Only a rollback removes promoted audio. A committed import keeps it, because the stored
        // document refers to it.
        if (rollback) audio(t)?.let { check(!it.exists() || it.delete()) }
        // fail passes false when the receipt write failed, keeping the journal so a later recover
        // can finish the abort.
        if (removeJournal) check(!journal.exists() || journal.delete())
        File(journal.path + ".new").let {
            require(!it.exists() || !it.toPath().isSymbolicLink())
            check(!it.exists() || it.delete())
        }
    }

    // With a program, the digest is mapped to its id for duplicate detection. Unless present is
    // false, it is also marked unpresented, so recover keeps returning it until acknowledge clears
    // the mark.
    private fun receipt(t: JSONObject, status: String, p: StudioProgram? = null, present: Boolean = true) {
        val value = ledger()
        val result = JSONObject().put("status", status)
        p?.let {
            result.put("target", it.id)
            value.getJSONObject("digests").put(t.getString("digest"), it.id)
            if (present) value.put("unpresented", it.id)
        }
        value.getJSONObject("requests").put(t.getString("request"), result)
        checkpoint("before_receipt_write")
        write(receipts, value)
    }

    private fun fail(t: JSONObject, status: String) {
        // The journal write is best effort: if it fails, recovery still sees the old phase and
        // aborts the import again.
        t.put("phase", "aborted").put("failure", status)
        runCatching { write(journal, t) }
        try {
            receipt(t, status)
        } catch (e: Throwable) {
            clean(t, true, removeJournal = false)
            throw e
        }
        clean(t, true)
    }

    // Clears the unpresented mark only if it still names this id.
    fun acknowledge(id: String) = synchronized(lock) {
        val value = ledger()
        if (value.optString("unpresented") == id) {
            value.remove("unpresented")
            write(receipts, value)
        }
    }

    fun cancel(request: String): Unit = synchronized(lock) {
        if (journal.exists()) {
            val t = read(journal)
            // A journal for a different request is left alone.
            if (t.getString("request") != request) return
            // A document that is already committed cannot be cancelled, so it is receipted without
            // the unpresented mark and cleaned without rollback.
            committed(t)?.let {
                receipt(t, "committed", it, present = false)
                clean(t, false)
            } ?: fail(t, "cancelled")
        } else {
            // With no active journal, the request is pre-registered as cancelled. A later import
            // with the same request id then fails its committed-status check.
            val value = ledger()
            if (!value.getJSONObject("requests").has(request)) {
                value.getJSONObject("requests").put(
                    request,
                    JSONObject().put("status", "cancelled")
                )
                write(receipts, value)
            }
        }
    }

    fun recover(
        keys: StudioShareKeys,
        ensureKey: (Long) -> Unit,
        inspect: (File) -> StudioAudioAnalysis
    ): StudioProgram? = synchronized(lock) {
        if (journal.exists()) {
            val t = read(journal)
            val entry = ledger().getJSONObject("requests").optJSONObject(t.getString("request"))
            // With no receipt, the transaction never finished. An aborted one is completed and
            // returns null. One still copying is rolled back, because the source stream cannot be
            // reopened. Any other phase resumes in execute.
            if (entry == null) {
                if (t.getString("phase") == "aborted") {
                    fail(t, t.optString("failure", "failed"))
                    return null
                }
                if (t.getString("phase") == "copying") {
                    fail(t, "interrupted")
                    throw IllegalStateException("节目导入在读取文件时中断，已回滚。请重新选择文件。")
                }
                return execute(t, keys, ensureKey, inspect)
            }
            // A receipt already exists, so only cleanup remains; files are rolled back unless the
            // status is committed.
            clean(t, entry.getString("status") != "committed")
        }
        val value = ledger()
        // Returns the last committed but unacknowledged program. A mark whose file has since gone
        // is dropped.
        val id = value.optString("unpresented").takeIf { it.validUuid() } ?: return null
        return liveProgram(id).also {
            if (it == null) {
                value.remove("unpresented")
                write(receipts, value)
            }
        }
    }

    fun import(
        request: String,
        uri: String,
        openSource: () -> InputStream,
        keys: StudioShareKeys,
        ensureKey: (Long) -> Unit,
        inspect: (File) -> StudioAudioAnalysis
    ): StudioProgram = synchronized(lock) {
        require(request.validUuid() && uri.length <= 8192)
        val previous = ledger().getJSONObject("requests").optJSONObject(request)
        // Repeating a finished request returns its committed program. A cancelled or failed
        // request is refused.
        if (previous != null) {
            require(previous.getString("status") == "committed") { "该导入已取消或失败，请重新选择文件。" }
            val targetId = previous.getString("target")
            return liveProgram(targetId)
                ?: throw IllegalStateException("该次导入的节目已移入回收站或删除，请重新选择文件以导入新副本。")
        }
        if (!journal.exists()) {
            val t = JSONObject().put("request", request).put("source", uri)
                .put("target", UUID.randomUUID().toString())
                .put("phase", "copying").put("attempts", 0)
            write(journal, t)
            checkpoint("begun")
            try {
                val work = workspace(t)
                // mkdir fails if the workspace already exists, which aborts this attempt through
                // fail.
                check(work.mkdir())
                val archive = File(work, "source.bundle")
                openSource().use { input ->
                    archive.outputStream().use {
                        StudioBundle.copyBounded(input, it, 371_000_000L)
                        it.fd.sync()
                    }
                }
                val first = hash(archive)
                // Reopening and hashing the source a second time detects a source that changed
                // while it was being copied.
                require(openSource().use { hash(it) } == first) { "源文件内容已变化，请重新选择文件。" }
                t.put("digest", first).put("phase", "copied")
                write(journal, t)
                checkpoint("copied")
            } catch (e: InterruptedIOException) {
                throw e
            } catch (e: Exception) {
                fail(t, "failed")
                throw e
            }
            return execute(t, keys, ensureKey, inspect)
        }
        val t = read(journal)
        require(t.getString("request") == request && t.getString("source") == uri) {
            "另一份节目正在恢复，请稍后重试"
        }
        // Only the same request and source may resume an existing journal; any other import is
        // refused until it finishes.
        return recover(keys, ensureKey, inspect) ?: throw IllegalStateException("导入未完成")
    }

    private fun execute(
        t: JSONObject,
        keys: StudioShareKeys,
        ensureKey: (Long) -> Unit,
        inspect: (File) -> StudioAudioAnalysis
    ): StudioProgram = try {
        committed(t)?.let {
            receipt(t, "committed", it)
            clean(t, false)
            return it
        }
        // Limits execution to two attempts: attempts goes 0→1 on the first run and 1→2 on a
        // resumed run. A third run fails this check, and the catch below rolls the import back.
        require(t.getInt("attempts") < 2) { "节目恢复重复中断，已停止重试，请重新选择文件。" }
        t.put("attempts", t.getInt("attempts") + 1)
        write(journal, t)
        val work = workspace(t)
        val archive = File(work, "source.bundle")
        require(archive.isFile && !archive.toPath().isSymbolicLink() && hash(archive) == t.getString("digest")) {
            "导入临时文件校验失败"
        }
        val duplicate = ledger().getJSONObject("digests").optString(t.getString("digest"))
            .takeIf { it.validUuid() }
        // If identical content was imported before and its program still exists, that program is
        // returned and this request is receipted as committed to it.
        if (duplicate != null) liveProgram(duplicate)?.let {
            receipt(t, "committed", it)
            clean(t, false)
            return it
        }
        if (t.getString("phase") == "copied") {
            // A Media folder in the copied phase means an earlier preparation stopped partway, so
            // the import is rolled back rather than merged.
            require(!File(work, "Media").exists()) { "节目准备曾被中断，已回滚，请重新选择文件。" }
            val staging = StudioStore(work)
            // Bundles are ZIP archives; anything else is a bare share code.
            val legacy = archive.inputStream().use { !(it.read() == 'P'.code && it.read() == 'K'.code) }
            val committed = if (legacy) {
                // The 20 MB bound is checked before the whole share code is read into memory.
                require(archive.length() <= 20_000_000L)
                val encoded = archive.readBytes()
                // The key named by the share data is ensured before decoding, so decode can find
                // it among keys.
                StudioShareCodec.keyId(encoded)?.let(ensureKey)
                StudioShareCodec.decode(encoded, keys).changed {
                    it.put("id", t.getString("target"))
                        .put("sourceImportDigest", t.getString("digest"))
                }.also(staging::save)
            } else {
                StudioBundle(archive).use { StudioShareCodec.keyId(it.programData)?.let(ensureKey) }
                staging.importBundle(archive, keys, inspect) {
                    it.changed {
                        it.put("id", t.getString("target"))
                            .put("sourceImportDigest", t.getString("digest"))
                    }
                }
            }
            val audio = staging.audio(committed)
            audio?.let { t.put("audio", it.name).put("audioDigest", hash(it)) }
            // The audio and document digests let a resumed prepared phase verify the staged files
            // without preparing them again.
            t.put("programDigest", hash(File(work, "${committed.id}.json"))).put("phase", "prepared")
            write(journal, t)
            checkpoint("prepared")
        }
        val staging = StudioStore(work)
        val staged = File(work, "${t.getString("target")}.json")
        require(hash(staged) == t.getString("programDigest")) { "临时节目校验失败" }
        val program = staging.read(staged)
        require(
            program.id == t.getString("target") &&
                program.json().optString("sourceImportDigest") == t.getString("digest") &&
                program.audioFilename == audio(t)?.name
        )
        audio(t)?.let {
            // Audio may already have been promoted before a crash, so the move happens only when
            // the file is absent, and the hash is checked either way.
            if (!it.exists()) {
                Files.move(
                    File(staging.media, it.name).toPath(),
                    it.toPath(),
                    StandardCopyOption.ATOMIC_MOVE
                )
            }
            require(hash(it) == t.getString("audioDigest"))
        }
        checkpoint("audio_promoted")
        // This is the last point to stop before the commit. After the move below, recovery treats
        // the import as committed.
        if (Thread.currentThread().isInterrupted) throw InterruptedIOException("导入已中断")
        require(!target(t).exists()) { "导入目标已被占用，已停止提交" }
        Files.move(staged.toPath(), target(t).toPath(), StandardCopyOption.ATOMIC_MOVE)
        checkpoint("document_committed")
        receipt(t, "committed", program)
        checkpoint("receipted")
        clean(t, false)
        program
    } catch (e: InterruptedIOException) {
        throw e
    } catch (e: Exception) {
        // A failure after the document is in place skips rollback, so recover can still write its
        // receipt.
        if (runCatching { committed(t) }.getOrNull() == null) fail(t, "failed")
        throw e
    }
}
