/*
 * Stores studio programs as one JSON document per UUID in a root directory, with Media, Trash and
 * Imports subdirectories created at construction. Saves write a synced temporary file and
 * atomically move it over the document. Reads go through a cache shared by all instances, keyed by
 * absolute path and checked against file attributes. Trash, restore and delete steps keep trashed
 * IDs from being saved again and remove audio only when no remaining program references it. Bundle
 * import writes and validates audio first, then saves, and deletes the media it created if any
 * step fails.
 */
package com.belnefen.lightcontrol.studio

import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.FileTime
import java.security.NoSuchAlgorithmException
import java.util.UUID

import kotlinx.coroutines.Deferred

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class StudioStore(val root: File) {
    companion object {
        /**
         * A hit needs size, modification time and file key all unchanged, so an edited or replaced
         * file is parsed again.
         */
        private data class Cached(val size: Long, val modified: FileTime, val key: Any?, val program: StudioProgram)

        // 所有节目库实例共用的解析缓存，最多保留 16 条最近访问的记录。
        private val parsed = object : LinkedHashMap<String, Cached>(16, 0.75f, true) {
            /**
             * The access-order flag makes each get refresh recency, so inserting a 17th entry
             * evicts the least recently read one.
             */
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Cached>?) = size > 16
        }
    }

    /**
     * IDs moved to trash by this instance; save refuses them until restore removes the ID.
     */
    private val removedIDs = mutableSetOf<String>()
    /**
     * Passed with every submit and takeFailure call, so each library's queued saves and failures
     * stay separate in the shared writer.
     */
    private val draftRoot = root.absolutePath
    val media = File(root, "Media")
    val trash = File(root, "Trash")
    val imports = File(root, "Imports")

    init {
        for (directory in listOf(root, media, trash, imports)) {
            // A symbolic link fails construction with IllegalArgumentException; a directory that
            // is missing and cannot be created fails with IllegalStateException.
            require(!Files.isSymbolicLink(directory.toPath()))
            check(directory.isDirectory || directory.mkdirs())
        }
    }

    /**
     * saveDraft waits for this one queued save, while awaitDraftSaves waits on a barrier from the
     * shared writer.
     */
    internal fun enqueueDraftSave(p: StudioProgram): Deferred<Unit> =
        StudioDraftWriter.shared.submit(draftRoot, p) { save(p) }
    internal suspend fun saveDraft(p: StudioProgram) { enqueueDraftSave(p).await() }
    internal suspend fun awaitDraftSaves() { StudioDraftWriter.shared.barrier().await() }
    internal fun takeDraftSaveFailure() = StudioDraftWriter.shared.takeFailure(draftRoot)

    private fun document(id: String): File {
        // Ids that fail validUuid are rejected before any file name is built from them.
        require(validUuid(id))
        return File(root, "$id.json")
    }

    @Synchronized
    fun save(p: StudioProgram) {
        // Interruption is checked here and again before the move, so a cancelled thread leaves the
        // existing document untouched.
        if (Thread.currentThread().isInterrupted) throw InterruptedIOException("操作已取消")
        require(p.id !in removedIDs) { "该节目已移入回收站。" }
        val destination = document(p.id)
        require(!Files.isSymbolicLink(destination.toPath()))
        val json = p.json()
        // Parses the serialized JSON back, so a program that would not read back fails before
        // anything is written.
        StudioProgram.read(json)
        // The temporary file sits in the same directory as the destination, which ATOMIC_MOVE
        // needs.
        val temporary = File(root, "${UUID.randomUUID()}.part")
        try {
            check(temporary.createNewFile())
            temporary.outputStream().use { stream ->
                stream.write(json.toString().toByteArray())
                // Bytes are flushed to storage before the rename, so the moved document holds the
                // complete content.
                stream.fd.sync()
            }
            if (Thread.currentThread().isInterrupted) throw InterruptedIOException("操作已取消")
            Files.move(temporary.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            // Removes the temporary file after a failure; after a successful move it no longer
            // exists.
            if (temporary.exists()) temporary.delete()
        }
    }

    fun read(file: File): StudioProgram {
        // Only regular, non-link files of 1 to 20,000,000 bytes are accepted.
        require(file.isFile && !Files.isSymbolicLink(file.toPath()) && file.length() in 1..20_000_000)
        synchronized(parsed) {
            val attrs = Files.readAttributes(file.toPath(), BasicFileAttributes::class.java)
            val path = file.absolutePath
            // If a file is rewritten with the same size but a new modification time, this check
            // fails and the file is parsed again.
            parsed[path]?.takeIf { it.size == attrs.size() && it.modified == attrs.lastModifiedTime() && it.key == attrs.fileKey() }?.let { return it.program }
            return StudioProgram.read(JSONObject(file.readText()))
                .also { parsed[path] = Cached(attrs.size(), attrs.lastModifiedTime(), attrs.fileKey(), it) }
        }
    }

    @Synchronized
    fun prepareToOpen(current: StudioProgram?, requested: StudioProgram, replaceCurrent: Boolean = false, currentAlreadySaved: Boolean = false): StudioProgram {
        // replaceCurrent is allowed only for the same id; the current program is then not saved,
        // so the disk copy replaces in-memory edits.
        require(!replaceCurrent || current?.id == requested.id)
        if (current != null && !replaceCurrent && !currentAlreadySaved) save(current)
        // 始终按磁盘上的文档重新读取所请求的节目。
        return read(document(requested.id))
    }

    fun list(directory: File = root): StudioLibrary {
        // Unreadable files are collected by name in damagedFiles instead of failing the listing;
        // bundled examples come first, then the newest.
        require(directory == root || directory == trash)
        val damaged = mutableListOf<String>()
        return StudioLibrary(
            directory.listFiles()?.filter { it.extension == "json" }?.mapNotNull { file ->
                runCatching { read(file) }.getOrElse { damaged += file.name; null }
            }?.sortedWith(compareByDescending<StudioProgram> { it.bundledExampleID != null }.thenByDescending { it.modified })
                ?: throw IOException("无法读取节目库"), damagedFiles = damaged
        )
    }

    /**
     * Null when there is no filename, the file is missing, or it is a symbolic link.
     */
    fun audio(p: StudioProgram) = p.audioFilename?.let { File(media, it) }?.takeIf { it.isFile && !Files.isSymbolicLink(it.toPath()) }

    @Synchronized
    fun moveToTrash(p: StudioProgram) {
        // Saving first puts the latest state in the trash, and the random suffix lets the same id
        // be trashed more than once.
        save(p)
        val source = document(p.id)
        read(source)
        Files.move(source.toPath(), File(trash, "${p.id}-${UUID.randomUUID()}.json").toPath())
        // Recorded only after the move succeeds, so a failed move leaves saving allowed.
        removedIDs += p.id
    }

    @Synchronized
    fun restore(file: File): StudioProgram {
        require(file.parentFile == trash && !Files.isSymbolicLink(file.toPath()))
        val old = read(file)
        // If an active document already uses this id, the restored copy gets a fresh UUID so
        // neither program is overwritten.
        val restored = old.changed { if (document(old.id).exists()) it.put("id", UUID.randomUUID().toString()) }
        removedIDs -= restored.id
        save(restored)
        // The trash file is deleted only after the restored program has been saved.
        check(file.delete())
        return restored
    }

    fun duplicate(p: StudioProgram) = p.changed {
        it.put("id", UUID.randomUUID().toString()).put("name", "${p.title} 副本")
        // 副本不保留示例标记。
        it.remove("bundledExampleID")
    }.also { save(it) }

    @Synchronized
    fun deleteTrashEntries(files: Set<File>) {
        require(files.all { it.parentFile == trash && it.extension == "json" && !Files.isSymbolicLink(it.toPath()) })
        // Both lists must load fully, because a damaged record's audio reference cannot be known.
        val active = list()
        val recycled = list(trash)
        require(active.damagedFiles.isEmpty() && recycled.damagedFiles.isEmpty()) {
            "节目库存在损坏记录，已停止删除以保护关联音源。"
        }
        val records = trash.listFiles()?.filter { it.extension == "json" }?.associateWith { read(it) }.orEmpty()
        require(files.all { it in records }) { "回收站记录已改变，请刷新。" }
        // 只有没有任何仍在清单中的节目引用时，才允许删除与本次所选节目同名的音源。
        val retained = active.programs + records.filterKeys { it !in files }.values
        val retainedMedia = retained.mapNotNull { it.audioFilename }.toSet()
        // If the selected entries use a.wav and b.wav and an active program still uses b.wav, only
        // a.wav is deleted.
        val mediaToDelete = (files.mapNotNull { records.getValue(it).audioFilename }.toSet() - retainedMedia)
            .map { File(media, it) }
        // All media checks finish before the first deletion.
        require(!Files.isSymbolicLink(media.toPath()) && mediaToDelete.all { !Files.isSymbolicLink(it.toPath()) && (!it.exists() || it.isFile) })
        // 元数据先删除，再清理音源。
        files.forEach { check(it.delete()) { "无法删除该节目，请重试。" } }
        mediaToDelete.forEach { if (it.exists()) check(it.delete()) { "节目已删除，关联音源清理失败。" } }
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun importBundle(file: File, keys: StudioShareKeys, validateAudio: (File) -> StudioAudioAnalysis, prepare: (StudioProgram) -> StudioProgram = { it }): StudioProgram {
        StudioBundle(file).use { bundle ->
            val json = bundle.shared(keys); var program = StudioProgram.fromShare(json)
            // Every media file written during import, so a failed import can remove them.
            val created = mutableListOf<File>()
            var completed = false
            try {
                bundle.manifest.optJSONObject("audio")?.let { audio ->
                    var destination = File(media, "${UUID.randomUUID()}.${string(audio, "path").substringAfterLast('.')}")
                    bundle.writeAudio(destination); created += destination
                    // CAF 音源先转换为 WAV 再使用。
                    if (CafPcm.isCaf(destination)) {
                        val wav = File(media, "${UUID.randomUUID()}.wav")
                        CafPcm.toWav(destination, wav)
                        created += wav
                        check(destination.delete())
                        // Dropped from the cleanup list once deleted, so the list holds only files
                        // that still exist.
                        created -= destination
                        destination = wav
                    }
                    val analysis = validateAudio(destination)
                    val bundledAudio = json.getJSONObject("bundledAudio")
                    // A 60,000 ms program starting at 5,000 ms needs audio of at least 64,980 ms,
                    // since 20 ms of slack is allowed.
                    require(program.durationMs.toLong() + integer(bundledAudio, "sourceStartMs") <= analysis.durationMs.toLong() + 20) { "音乐长度不足，无法匹配灯光节目" }
                    // The peak is floored at 1e-5 so silent audio cannot divide by zero; waveform
                    // values are scaled to 0..1 against the loudest RMS.
                    val peak = (analysis.rms.maxOrNull() ?: 0.0).coerceAtLeast(1e-5)
                    val audioName = destination.name
                    program = program.changed {
                        it.put("audioFilename", audioName).put("sourceStartMs", integer(bundledAudio, "sourceStartMs")).put("lightAdvanceMs", integer(bundledAudio, "lightAdvanceMs"))
                            .put("localWaveform", JSONArray(analysis.rms.map { value -> (value / peak).coerceIn(0.0, 1.0) })).put("localAudioDurationMs", analysis.durationMs)
                    }
                }
                val prepared = prepare(program)
                if (Thread.currentThread().isInterrupted) throw InterruptedIOException("操作已取消")
                // An import never overwrites an existing program with the same id.
                require(!document(prepared.id).exists())
                save(prepared)
                completed = true
                return prepared
            } finally {
                // completed is set only after save, so any exception or cancellation removes the
                // created media.
                if (!completed) created.forEach { if (it.exists()) it.delete() }
            }
        }
    }
}
