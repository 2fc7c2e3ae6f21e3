/*
 * Fetches room light snapshots in a loop on a daemon thread until the returned handle is closed.
 * Each pass reports to the listener on that thread and then waits for the server-given interval.
 * After a failure it waits for the default interval instead.
 */
package com.belnefen.lightcontrol.data.party

import com.belnefen.lightcontrol.network.ApiResult

class PartyLightSyncPollingClient(
    private val repository: PartyRepository,
) {
    fun start(
        roomId: String,
        listener: PartyLightSyncPollingListener,
    ): PartyLightSyncPollingHandle {
        val handle = PartyLightSyncPollingHandle()
        Thread {
            // The closed flag is checked only between passes, so a request already in flight still
            // finishes and may still call the listener once.
            while (!handle.isClosed) {
                val nextDelayMs = when (val result = repository.lightSyncSnapshot(roomId)) {
                    is ApiResult.Success -> {
                        val (state, config) = result.value
                        listener.onSnapshot(state, config)
                        config.pollIntervalMs.toLong()
                    }

                    is ApiResult.Failure -> {
                        listener.onError(result.error.code, result.error.message)
                        PartyLightSyncConfig.DEFAULT_POLL_INTERVAL_MS.toLong()
                    }
                }
                sleepInterruptibly(nextDelayMs, handle)
            }
        }.apply {
            name = "BelnefenPartyLightSyncPolling"
            isDaemon = true
        }.start()
        return handle
    }

    private fun sleepInterruptibly(delayMs: Long, handle: PartyLightSyncPollingHandle) {
        // The delay is at least 300 ms and is slept in slices of at most 150 ms, so close() takes
        // effect within about 150 ms; a 1500 ms delay is ten slices.
        val endAt = System.currentTimeMillis() + delayMs.coerceAtLeast(300L)
        while (!handle.isClosed && System.currentTimeMillis() < endAt) {
            Thread.sleep(minOf(150L, endAt - System.currentTimeMillis()).coerceAtLeast(1L))
        }
    }
}
