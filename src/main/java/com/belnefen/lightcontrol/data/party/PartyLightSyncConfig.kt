/*
 * Polling interval for party light sync, defaulting to 1500 ms.
 */
package com.belnefen.lightcontrol.data.party

data class PartyLightSyncConfig(
    val pollIntervalMs: Int = DEFAULT_POLL_INTERVAL_MS,
) {
    companion object {
        const val DEFAULT_POLL_INTERVAL_MS = 1500
    }
}
