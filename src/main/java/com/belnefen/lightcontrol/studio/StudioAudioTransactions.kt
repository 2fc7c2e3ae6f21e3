/*
 * Runs one audio import at a time as a journaled transaction that can be resumed after a crash.
 * prepare copies the chosen file into a per-import work directory, converts CAF input to WAV,
 * checks its duration and records phase "ready". finish generates the output audio and the program
 * document, stores their hashes as phase "prepared", and then commit moves the audio into media
 * before it atomically replaces the target document. The journal is written before each
 * irreversible step, so recover can continue or roll back, and each public method holds a lock on
 * the interned root path.
 */
package com.belnefen.lightcontrol.studio

import java.io.File
import java.io.FileOutputStream
import java.io.InterruptedIOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal class StudioAudioTransactions internal constructor(
    private val store: StudioStore,
    private val checkpoint: (String) -> Unit = {}
) {
    // Interning makes every instance over the same root path, within this process, synchronize on
    // one shared string object.
    private val lock = store.root.absolutePath.intern()

    // Journal of the single active audio import; its "phase" drives recovery.
    private val journal = File(store.root, ".audio-active")

    private fun read(): JSONObject {
        // File.length returns 0 for a missing journal, so a missing journal fails this check, as
        // do a symlinked journal and one larger than 2,000,000 bytes.
        require(!Files.isSymbolicLink(journal.toPath()) && journal.length() in 1..2_000_000) { "音源恢复记录无效" }
        return JSONObject(journal.readText())
    }

    // The content is written and fsynced to a sibling ".new" file and then renamed over the
    // target, so a reader sees either the old content or the complete new content.
    private fun write(file: File, value: JSONObject) {
        require(!Files.isSymbolicLink(file.toPath()))
        val temporary = File("${file.path}.new")
        require(!Files.isSymbolicLink(temporary.toPath()))
        FileOutputStream(temporary).use {
            it.write(value.toString().toByteArray())
            it.fd.sync()
        }
        Files.move(
            temporary.toPath(),
            file.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING
        )
    }

    // Each journal value that becomes part of a file name (id, audio, target) must pass validUuid
    // before it is used in a path.
    private fun id(t: JSONObject) = t.getString("id").also { require(validUuid(it)) }
    private fun work(t: JSONObject) = File(store.imports, "audio-${id(t)}").also {
        require(!Files.isSymbolicLink(store.imports.toPath()) && !Files.isSymbolicLink(it.toPath()))
    }

    private fun outputName(t: JSONObject) = t.getString("audio").also {
        require(it.endsWith(".wav") && validUuid(it.removeSuffix(".wav")))
    }

    private fun output(t: JSONObject) = File(store.media, outputName(t)).also {
        require(!Files.isSymbolicLink(store.media.toPath()) && !Files.isSymbolicLink(it.toPath()))
    }

    private fun target(t: JSONObject) = File(store.root, "${t.getString("target").also { value -> require(validUuid(value)) }}.json")

    // The file is streamed through SHA-256 in 64 KiB chunks and the digest is returned as 64
    // lowercase hex characters.
    private fun hash(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65_536)
            while (true) {
                val size = input.read(buffer)
                if (size < 0) break
                digest.update(buffer, 0, size)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    // The saved state strings are rebuilt into the prepared music, which must sit directly inside
    // this import's work directory.
    private fun prepared(t: JSONObject): StudioPreparedMusic {
        val values = t.getJSONArray("prepared")
        val output = StudioPreparedMusic.restore(store, List(values.length()) { values.getString(it) })
            ?: throw IllegalStateException("所选音源已不可用，请重新选择")
        require(output.file.parentFile == work(t)) { "音源不属于当前导入" }
        return output
    }

    // Returns the target program if this transaction has already been saved into it.
    private fun committed(t: JSONObject): StudioProgram? {
        val file = target(t)
        if (!file.exists()) return null
        val output = store.read(file)
        // A target document counts as committed only if both its transaction marker and its audio
        // filename match this journal.
        if (output.json().optString("sourceAudioTransaction") != id(t) ||
            output.audioFilename != outputName(t)
        ) return null
        // Once the document matches, the promoted audio must exist with the recorded hash;
        // otherwise this throws instead of returning null.
        require(output(t).isFile && hash(output(t)) == t.getString("audioHash")) { "已保存节目的音源不完整" }
        return output
    }

    private fun referenced(t: JSONObject): Boolean {
        val active = store.list()
        val trashed = store.list(store.trash)
        // If any active or trashed record is damaged, this refuses to answer, because an
        // unreadable record might still reference the audio.
        require(active.damagedFiles.isEmpty() && trashed.damagedFiles.isEmpty()) { "节目库存在损坏记录，已保留待恢复音源" }
        return (active.programs + trashed.programs).any { it.audioFilename == outputName(t) }
    }

    // A missing file is treated as already removed, but an existing path that is not a regular
    // file is rejected.
    private fun remove(file: File) {
        require(!Files.isSymbolicLink(file.toPath()))
        if (file.exists()) {
            require(file.isFile)
            check(file.delete()) { "无法清理本次音源临时文件" }
        }
    }

    private fun clean(t: JSONObject, rollback: Boolean) {
        val directory = work(t)
        // Only these names may be in the work directory. Any other entry stops the cleanup before
        // anything is deleted.
        val allowed = setOf("source.bin", "source.wav", outputName(t), "program.json", "program.json.new")
        if (directory.exists()) {
            val files = directory.listFiles()
                ?: throw IllegalStateException("无法读取音源工作目录")
            require(files.all { it.name in allowed && it.isFile && !Files.isSymbolicLink(it.toPath()) }) {
                "音源工作目录已改变，已停止清理"
            }
            files.forEach(::remove)
            check(directory.delete()) { "无法清理本次音源工作目录" }
        }
        // On rollback, the promoted media file is deleted only when no program in the library or
        // the trash refers to it.
        if (rollback && output(t).exists() && !referenced(t)) remove(output(t))
        // The journal is removed last, so a crash during cleanup leaves a record and the cleanup
        // can run again.
        remove(journal)
        remove(File("${journal.path}.new"))
    }

    // Repeating a call with the same request id while the journal is "ready" returns the restored
    // music instead of copying again. Any other existing journal state is rejected.
    fun prepare(
        request: String,
        title: String,
        associated: StudioProgram? = null,
        song: JSONObject? = null,
        copy: (File) -> Unit,
        duration: (File) -> Int
    ): StudioPreparedMusic = synchronized(lock) {
        require(validUuid(request))
        if (!journal.exists()) {
            val t = JSONObject()
                .put("id", request)
                .put("phase", "copying")
                .put("audio", "${UUID.randomUUID()}.wav")
                .put("target", associated?.id ?: UUID.randomUUID().toString())
                .apply {
                    // The current target document is hashed before anything changes, and
                    // commitUnchanged later uses this hash to detect edits made meanwhile.
                    if (associated != null) put("originalHash", hash(target(this)))
                }
            val directory = work(t)
            require(!directory.exists()) { "音源工作目录已存在" }
            // The journal is written before the directory is created, so a crash at any later
            // point leaves a record that recover can clean up.
            write(journal, t)
            checkpoint("begun")
            try {
                check(directory.mkdir())
                val source = File(directory, "source.bin")
                copy(source)
                require(source.isFile && !Files.isSymbolicLink(source.toPath()) && source.length() in 1..371_000_000L) {
                    "所选文件为空或过大"
                }
                // The file is reopened in append mode only to fsync the bytes that the copy
                // callback wrote.
                FileOutputStream(source, true).use { it.fd.sync() }
                checkpoint("copied")
                val playable = if (CafPcm.isCaf(source)) {
                    File(directory, "source.wav").also { CafPcm.toWav(source, it) }
                } else source
                val value = duration(playable)
                require(value in 51..3_600_000) { "请选择不超过一小时且包含声音的文件" }
                val prepared = StudioPreparedMusic(playable, value, title, associated, song)
                write(
                    journal,
                    t.put("prepared", JSONArray(prepared.savedState())).put("phase", "ready")
                )
                checkpoint("ready")
                prepared
            } catch (e: Exception) {
                clean(t, true)
                throw e
            }
        } else {
            val t = read()
            require(id(t) == request && t.getString("phase") == "ready") { "上一份音源尚未处理，请先完成或取消" }
            prepared(t)
        }
    }

    // The work is picked by journal state. An import that is already committed is cleaned up and
    // returned, "prepared" skips generation and goes straight to commit, and "ready" generates.
    fun finish(
        source: StudioPreparedMusic,
        generate: (File) -> StudioProgram
    ): StudioProgram = synchronized(lock) {
        val t = read()
        require(source.file.parentFile == work(t)) { "所选音源不属于当前导入，请重新选择" }
        committed(t)?.let {
            clean(t, false)
            return it
        }
        if (t.getString("phase") == "prepared") return commit(t)
        require(t.getString("phase") == "ready") { "音源导入尚未恢复" }
        val audio = File(work(t), outputName(t))
        // Phase "generating" is written before generate runs, so recover discards a partial
        // generation through its fallback branch.
        write(journal, t.put("phase", "generating"))
        checkpoint("generating")
        try {
            // The generated program is forced onto the target id and the work-directory audio
            // name, and it is tagged with the transaction id that committed later checks.
            val program = generate(audio).changed {
                it.put("id", t.getString("target"))
                    .put("audioFilename", audio.name)
                    .put("sourceAudioTransaction", id(t))
            }
            require(audio.isFile && !Files.isSymbolicLink(audio.toPath()) && audio.length() > 44) { "音频生成未完成" }
            FileOutputStream(audio, true).use { it.fd.sync() }
            val document = File(work(t), "program.json")
            write(document, program.json())
            // Once both hashes are recorded as "prepared", recovery completes the commit instead
            // of discarding the work.
            write(
                journal,
                t.put("audioHash", hash(audio))
                    .put("programHash", hash(document))
                    .put("phase", "prepared")
            )
            checkpoint("prepared")
            commit(t)
        } catch (e: Exception) {
            // Roll back to "ready" so the prepared source can be generated again.
            val interruptedAtCommit = e is InterruptedIOException &&
                t.getString("phase") != "generating" && committed(t) == null
            if (t.getString("phase") == "generating" || interruptedAtCommit) {
                remove(audio)
                remove(File(work(t), "program.json"))
                remove(File(work(t), "program.json.new"))
                if (output(t).exists() && !referenced(t)) remove(output(t))
                write(journal, t.put("phase", "ready"))
            }
            throw e
        }
    }

    // The audio is promoted before the document is replaced, so a committed document never names
    // audio that is absent from media.
    private fun commit(t: JSONObject): StudioProgram {
        committed(t)?.let {
            clean(t, false)
            return it
        }
        val document = File(work(t), "program.json")
        // The staged document must still match its recorded hash and point at this target, audio
        // and transaction before anything is moved.
        require(document.isFile && !Files.isSymbolicLink(document.toPath()) && hash(document) == t.getString("programHash")) { "待保存节目校验失败" }
        val output = store.read(document)
        require(
            output.id == t.getString("target") &&
                output.audioFilename == outputName(t) &&
                output.json().optString("sourceAudioTransaction") == id(t)
        )
        val destination = target(t)
        commitUnchanged(destination, t)
        // Interruption is checked only before each irreversible move. The InterruptedIOException
        // lets finish roll back to "ready".
        if (Thread.currentThread().isInterrupted) {
            throw InterruptedIOException("音频处理已取消")
        }
        val audio = output(t)
        // If the audio is already in media from an earlier attempt, the move is skipped and only
        // the hash check below runs.
        if (!audio.exists()) {
            Files.move(
                File(work(t), outputName(t)).toPath(),
                audio.toPath(),
                StandardCopyOption.ATOMIC_MOVE
            )
        }
        require(hash(audio) == t.getString("audioHash")) { "待保存音源校验失败" }
        checkpoint("audio_promoted")
        // The target is checked again right before replacement, because it may have changed while
        // the audio was being moved and hashed.
        commitUnchanged(destination, t)
        if (Thread.currentThread().isInterrupted) {
            throw InterruptedIOException("音频处理已取消")
        }
        Files.move(
            document.toPath(),
            destination.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING
        )
        checkpoint("document_committed")
        clean(t, false)
        return output
    }

    // The target document must still be the one the transaction started from (or still absent).
    private fun commitUnchanged(destination: File, t: JSONObject) {
        require(!Files.isSymbolicLink(destination.toPath()))
        // With an originalHash, the target must still be a file with that hash. Without one, the
        // target must still be absent.
        val unchanged = if (t.has("originalHash")) {
            destination.isFile && hash(destination) == t.getString("originalHash")
        } else {
            !destination.exists()
        }
        if (!unchanged) throw IllegalArgumentException("原节目已变化，已停止替换音源")
    }

    // With no journal there is nothing to cancel. The promoted media audio is deleted only if the
    // import was not yet committed.
    fun cancel(source: StudioPreparedMusic): Unit = synchronized(lock) {
        if (!journal.exists()) return
        val t = read()
        require(source.file.parentFile == work(t))
        clean(t, committed(t) == null)
    }

    // With no journal this returns null. A committed import returns its program, "ready" returns
    // the prepared music, and "prepared" finishes the commit. Any other phase, or a failure in
    // either of those branches, rolls everything back.
    fun recover(): StudioIncoming? = synchronized(lock) {
        if (!journal.exists()) return null
        val t = read()
        committed(t)?.let {
            clean(t, false)
            return StudioIncoming(it)
        }
        return when (t.getString("phase")) {
            "ready" -> try {
                StudioIncoming(prepared = prepared(t))
            } catch (e: Exception) {
                clean(t, true)
                throw e
            }

            "prepared" -> try {
                StudioIncoming(program = commit(t))
            } catch (e: Exception) {
                clean(t, true)
                throw e
            }

            else -> {
                clean(t, true)
                StudioIncoming()
            }
        }
    }
}
