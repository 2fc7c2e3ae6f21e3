/*
 * Runs one coroutine that consumes queued values one at a time in the order offered, while capping
 * pending entries and their summed estimated bytes. offer reserves budget under the lock before a
 * non-blocking send, and the consumer releases it after each consume call even if that throws.
 * Once the loop ends or cancel runs, the inbox is closed and later offers fail.
 */
package com.belnefen.lightcontrol.data.party

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

internal class PartyOrderedInbox<T>(
    scope: CoroutineScope,
    private val maxEvents: Int = 64,
    private val maxBytes: Long = 8L * 1024L * 1024L,
    private val consume: suspend (T) -> Unit,
) {
    private data class Entry<T>(val value: T, val bytes: Long)
    private val queue = Channel<Entry<T>>(maxEvents)
    private val lock = Any()
    private var closed = false
    private var count = 0
    private var bytes = 0L
    private val job: Job = scope.launch {
        try {
            for (entry in queue) {
                try { consume(entry.value) } finally {
                    synchronized(lock) {
                        count -= 1
                        bytes -= entry.bytes
                    }
                }
            }
        } finally {
            synchronized(lock) { closed = true }
            queue.cancel()
        }
    }

    // Rejects the value when closed or when the event or byte budget would be exceeded.
    fun offer(value: T, estimatedBytes: Long = 0L): Boolean {
        synchronized(lock) {
            require(estimatedBytes >= 0)
            // Subtracting avoids overflow on huge estimates, since bytes never exceeds maxBytes.
            if (closed || count >= maxEvents || estimatedBytes > maxBytes - bytes) {
                return false
            }
            count += 1
            bytes += estimatedBytes
            if (!queue.trySend(Entry(value, estimatedBytes)).isSuccess) {
                // Roll back the reservation when the channel rejects the send.
                count -= 1
                bytes -= estimatedBytes
                return false
            }
            return true
        }
    }

    fun cancel() {
        synchronized(lock) { closed = true }
        job.cancel()
        queue.cancel()
    }
}
