/*
 * Writes host commands as JSON lines into size-capped part files under a per-user directory, and
 * later uploads parts that are no longer open. record opens a part lazily, appends a filtered copy
 * of the command, and closes the part at 500 rows or 240 KiB. finish writes a last leave row and
 * closes the part. The process-wide openPaths and uploading sets, both guarded by the openPaths
 * lock, keep upload away from parts a journal still holds open or another upload has claimed.
 * Failures in record or finish come back as STORAGE_ERROR instead of being thrown.
 */
package com.belnefen.lightcontrol.data.party

import android.content.Context
import com.belnefen.lightcontrol.network.ApiTransport
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class PartyHostJournal(
    private val root: File,
    private val roomId: String,
) {
    constructor(context: Context, userId: String, roomId: String) : this(directoryPath(context, userId), roomId)

    /**
     * Random per-instance prefix, so two journals sharing a directory never pick the same part
     * name, while the zero-padded counter keeps one session's parts sorting in write order.
     */
    private val session: String = UUID.randomUUID().toString()
    private var stream: FileOutputStream? = null
    private var file: File? = null
    private var part = 0
    private var count = 0
    private var size = 0
    /**
     * Returns null on success or STORAGE_ERROR on any failure. After a failure the open part is
     * closed best-effort, so the next call starts a fresh part.
     */
    fun record(payload: JSONObject, result: String): String? = runCatching {
        if (stream == null) {
            ensureDirectory(root)
            val usage = listParts(root).sumOf(File::length)
            // Blocks opening a new part once all files in the directory total 64 MiB or more. A
            // part that is already open can still grow past that.
            check(usage < SPACE_LIMIT_BYTES) { STORAGE_ERROR }
            // Example: with part at 3 this creates session-000003.jsonl. The counter advances even
            // if creation then fails.
            val next = File(root, "%s-%06d.jsonl".format(session, part++))
            check(next.createNewFile())
            // The path is registered before the stream opens, so upload cannot claim the part in
            // that gap. It is removed again if opening throws.
            synchronized(openPaths) {
                openPaths += next.path
                try {
                    stream = FileOutputStream(next)
                    file = next
                } catch (error: Exception) {
                    openPaths -= next.path
                    throw error
                }
            }
            count = 0
            size = 0
        }
        val safe = JSONObject()
        // Only these command keys are copied. Any other field in payload stays out of the log.
        setOf("t", "q", "c", "e", "p", "id", "d", "takeover").forEach { key ->
            if (payload.has(key)) safe.put(key, payload.get(key))
        }
        val line = JSONObject().put("atMs", System.currentTimeMillis()).put("roomID", roomId)
            .put("command", safe).put("result", result).toString() + "\n"
        val bytes = line.toByteArray(Charsets.UTF_8)
        stream!!.write(bytes)
        count += 1
        size += bytes.size
        // If closing fails here, record returns STORAGE_ERROR even though the row was already
        // written.
        if (count >= ROWS_PER_PART || size >= BYTES_PER_PART) closePart()
    }.exceptionOrNull()?.let {
        runCatching { closePart() }
        STORAGE_ERROR
    }

    // The part is always released, even when syncing or closing fails; the failure is rethrown afterwards.
    private fun closePart() {
        val current = stream
        val failure = runCatching { current?.fd?.sync() }.exceptionOrNull()?.let { syncError ->
            runCatching { current?.close() }.exceptionOrNull() ?: syncError
        } ?: runCatching { current?.close() }.exceptionOrNull()
        stream = null
        file?.let { synchronized(openPaths) { openPaths -= it.path } }
        file = null
        failure?.let { throw it }
    }

    /**
     * A record error takes precedence over a close error. If record already closed the part,
     * closePart finds no stream and succeeds.
     */
    fun finish(): String? {
        val error = record(JSONObject().put("t", "leave"), "closed")
        val close = runCatching(::closePart)
        val closeError = if (close.isFailure) STORAGE_ERROR else null
        return error ?: closeError
    }

    companion object {
        const val STORAGE_ERROR = "操作日志暂时无法保存，请检查手机存储空间。"

        private const val ROWS_PER_PART = 500; private const val BYTES_PER_PART = 240 * 1024
        private const val SPACE_LIMIT_BYTES = 64L * 1024 * 1024
        private const val DIRECTORY = "PartyHostJournal"
        private val openPaths = mutableSetOf<String>()
        private val uploading = mutableSetOf<String>()

        private fun directoryPath(context: Context, userId: String) =
            File(context.filesDir, "$DIRECTORY/${PartyProgramLibrary.fingerprint(userId.toByteArray())}")

        internal fun ensureDirectory(root: File) {
            // mkdirs returns false when another thread created the directory first, so isDirectory
            // is checked once more.
            if (!root.isDirectory && !root.mkdirs() && !root.isDirectory) throw IOException(STORAGE_ERROR)
        }

        /**
         * listFiles returns null when the directory cannot be read.
         */
        private fun listParts(root: File): Array<File> = root.listFiles() ?: throw IOException(STORAGE_ERROR)

        // Uploads finished parts in name order, skipping parts still being written or already uploading.
        suspend fun upload(
            context: Context,
            userId: String,
            token: String,
            api: ApiTransport,
            isCurrent: () -> Boolean,
        ): Unit = withContext(Dispatchers.IO) {
            val root = directoryPath(context, userId)
            if (!root.isDirectory) return@withContext
            for (part in listParts(root).sortedWith(FileNameComparator())) {
                if (!isCurrent()) return@withContext
                val path = part.path
                // The check and the insert happen under one lock, so two concurrent uploads cannot
                // take the same path.
                val claimed = synchronized(openPaths) { path !in openPaths && uploading.add(path) }
                if (!claimed) continue
                try {
                    api.uploadPartyHostJournal(token, part.readText())
                    // The part is deleted only after the upload returns. If the upload throws, the
                    // file stays for a later run and the exception ends the loop.
                    part.delete()
                } finally {
                    synchronized(openPaths) { uploading -= path }
                }
            }
        }
    }
}
