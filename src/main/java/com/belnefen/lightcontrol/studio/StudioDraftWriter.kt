/*
 * Serializes Studio draft writes onto one daemon thread and reuses the pending result when the
 * same root and program instance are submitted again. Each queued job runs the write, then clears
 * or records a failure keyed by root and program id under this writer's lock, completes the
 * deferred, and closes the handle from StudioCacheControl.beginTask. Because the executor runs
 * jobs in submission order, barrier resolves only after every earlier job. takeFailure hands out
 * and removes one stored failure per call.
 */
package com.belnefen.lightcontrol.studio

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Runs Studio draft writes one at a time on a single background thread. */
internal class StudioDraftWriter : AutoCloseable {

    private data class Submission(
        val root: String,
        val program: StudioProgram,
        val result: CompletableDeferred<Unit>
    )

    private val executor = Executors.newSingleThreadExecutor { job ->
        Thread(job, "StudioDraftWriter").apply { isDaemon = true }
    }
    private var latest: Submission? = null

    /**
     * Reuses the pending result when the same root and program instance were submitted last;
     * otherwise queues write and records its failure per root and program id.
     */
    @Synchronized
    fun submit(root: String, program: StudioProgram, write: () -> Unit): Deferred<Unit> {
        // Programs are compared by identity, so an equal but different instance queues a new
        // write; a finished result is still reused, so a repeat submission does not rerun the
        // write.
        latest?.takeIf {
            it.root == root && it.program === program && !it.result.isCancelled
        }?.let { return it.result }
        val result = CompletableDeferred<Unit>()
        val submission = Submission(root, program, result)
        val invoker = StudioCacheControl.beginTask()
        latest = submission
        executor.execute {
            try {
                write()
                // failures is shared with takeFailure on other threads, so the worker takes the
                // same lock.
                synchronized(this) {
                    failures.remove(root to program.id)
                }
                // The failure map is updated before completion, so a caller awaiting the result
                // already sees the matching entry.
                result.complete(Unit)
            } catch (error: Exception) {
                synchronized(this) {
                    failures[root to program.id] = error
                }
                result.completeExceptionally(error)
            } finally {
                invoker.close()
            }
        }
        return result
    }

    /**
     * Completes only after all previously queued jobs have run.
     */
    @Synchronized
    fun barrier(): Deferred<Unit> = CompletableDeferred<Unit>().also { done ->
        executor.execute { done.complete(Unit) }
    }

    private val failures = linkedMapOf<Pair<String, String>, Throwable>()

    /**
     * Returns and removes the earliest inserted failure for root, or null when there is none.
     */
    @Synchronized
    fun takeFailure(root: String): Throwable? = failures.keys
        .firstOrNull { it.first == root }?.let(failures::remove)

    /**
     * Jobs that are already queued still run after shutdown.
     */
    override fun close() {
        executor.shutdown()
    }

    companion object {
        val shared = StudioDraftWriter()
    }
}
