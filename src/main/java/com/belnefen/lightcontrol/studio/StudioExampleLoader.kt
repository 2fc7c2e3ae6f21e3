/*
 * Adds a bundled example program to the studio library once, and records progress and errors in
 * the shared work state. On the IO dispatcher, under a lock per store root, it reuses a program
 * already tagged with the example ID, whether live or in trash. Otherwise it copies the asset zip
 * to a temporary file, imports it with progress reporting, and tags the result. The program ID is
 * then committed to preferences, which stops later runs. The program is shown in the list and
 * queue only if its JSON file is in the store root.
 */
package com.belnefen.lightcontrol.studio

import android.content.Context
import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.MutableState
import java.io.File
import java.io.InterruptedIOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

internal suspend fun loadStudioExample(
    workState: StudioWorkState,
    context: Context,
    store: StudioStore,
    keyService: StudioKeyService,
    programs: MutableState<List<StudioProgram>>,
    queueIDs: MutableState<List<String>>
) {
    if (!workState.libraryLoaded) return
    val preferences = context.getSharedPreferences("LightStudio", Context.MODE_PRIVATE)
    // The marker is written only after a successful import, so a failed attempt is retried on the
    // next call.
    if (preferences.contains("bundled-ai-music-demo")) return
    workState.exampleError = null
    workState.exampleProgress = 0f
    val started = SystemClock.elapsedRealtime()
    // The lease is held for the whole task and closed in the finally block whatever the outcome.
    val lease = StudioCacheControl.beginTask()
    try {
        val example = runInterruptible(Dispatchers.IO) {
            // Only one example import may run per store root at a time.
            synchronized(("studio-example:${store.root.absolutePath}").intern()) {
                // Checked after the lock is acquired, so a caller cancelled while waiting does no
                // copying.
                if (Thread.currentThread().isInterrupted) throw InterruptedIOException("操作已取消")
                (store.list().programs + store.list(store.trash).programs)
                    .firstOrNull { it.bundledExampleID == "ai-music-demo-v1" }
                    ?: run {
                        // A random name keeps concurrent or leftover temporary zips in imports
                        // from colliding.
                        val source = File(
                            store.imports,
                            "${UUID.randomUUID()}.zip"
                        )
                        try {
                            context.assets.open("studio/ai-music-demo.zip").use { input ->
                                source.outputStream().use { output ->
                                    StudioBundle.copyBounded(
                                        input,
                                        output,
                                        371000000L
                                    )
                                }
                            }
                            // Captured by the progress callback, so progress is published only
                            // when the whole percent changes. For example, 0.423 and then 0.427
                            // both give 42, and the second is skipped.
                            var lastProgress = -1
                            store.importBundle(
                                source,
                                keyService.keys,
                                { audio ->
                                    StudioAudio.inspect(audio) { progress ->
                                        val percent = (progress * 100).toInt()
                                        if (percent != lastProgress) {
                                            lastProgress = percent
                                            workState.exampleProgress = progress
                                        }
                                    }
                                },
                                {
                                    // Tagging the imported document with the example ID lets the
                                    // search above find it in later runs.
                                    it.changed { document ->
                                        document.put(
                                            "bundledExampleID",
                                            "ai-music-demo-v1"
                                        ).put("name", "AI音乐演示")
                                    }
                                }
                            )
                        } finally {
                            // The temporary zip is removed whether the import succeeds or throws.
                            source.delete()
                        }
                    }
            }
        }
        // A false result from commit makes check throw, and the error is reported through
        // exampleError below.
        runInterruptible(Dispatchers.IO) {
            check(
                preferences.edit()
                    .putString("bundled-ai-music-demo", example.id)
                    .commit()
            )
        }
        // A program found only in trash has no JSON in the root and is not added. The none check
        // avoids a duplicate list entry.
        if (File(store.root, "${example.id}.json").isFile
            && programs.value.none { it.id == example.id }
        ) {
            programs.value = listOf(example) + programs.value
            // distinct keeps the first occurrence, so an already queued ID is not repeated.
            queueIDs.value = (queueIDs.value + example.id).distinct()
        }
        Log.i("StudioStartup", "example_ready_ms=${SystemClock.elapsedRealtime() - started}")
    } catch (error: CancellationException) {
        // Cancellation is rethrown so it propagates instead of being reported as an import error.
        throw error
    } catch (error: Exception) {
        workState.exampleError = studioImportError(error)
    } finally {
        lease.close()
        // Progress is reset after success, failure or cancellation.
        workState.exampleProgress = null
    }
}
