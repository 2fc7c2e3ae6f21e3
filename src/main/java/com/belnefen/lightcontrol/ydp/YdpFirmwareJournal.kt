/*
 * Writes one JSON line per update event to a uniquely named file in the given directory. Calling
 * record queues each line on an unbounded channel without suspending. A single IO coroutine,
 * started at construction, creates the file and writes and flushes the lines in order. Calling
 * close ends the queue without waiting. Calling finish also waits for the writer and returns the
 * file only if creating and writing it never failed.
 */
package com.belnefen.lightcontrol.ydp

import java.io.File
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import org.json.JSONObject

class YdpFirmwareJournal(directory: File, scope: CoroutineScope) {
    val file = File(directory, "ydp-update-${System.currentTimeMillis()}-${UUID.randomUUID()}.jsonl")
    private val messages = Channel<String>(Channel.UNLIMITED)
    /**
     * Any error in creating the directory or file, or in writing to it, is kept here, and finish
     * then returns null.
     */
    private var failure: Throwable? = null
    private val writer = scope.launch(Dispatchers.IO) {
        runCatching {
            directory.mkdirs()
            file.createNewFile()
            file.bufferedWriter(Charsets.UTF_8, 16 * 1024).use { writer ->
                for (message in messages) {
                    writer.appendLine(message)
                    writer.flush()
                }
            }
        }.onFailure { failure = it }
    }

    fun record(event: String, fields: JSONObject = JSONObject()) {
        messages.trySend(
            JSONObject()
                .put("at", Instant.now().toString())
                .put("event", event)
                .put("data", fields)
                .toString(),
        )
    }

    /** Ends the journal without waiting for the writer; lines already recorded are still written. */
    fun close() {
        messages.close()
    }

    suspend fun finish(): File? {
        messages.close()
        writer.join()
        return file.takeIf { failure == null && it.isFile }
    }
}
