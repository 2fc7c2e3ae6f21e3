/*
 * Last-read A3 device settings, with a read time per query.
 */
package com.belnefen.lightcontrol.protocol

import java.time.LocalDateTime

data class A3DeviceDetails(
    val layout: A3Layout? = null,
    val timers: List<A3TimerSlot>? = null,
    val microphone: A3Microphone? = null,
    val remotePolicy: Int? = null,
    val clock: LocalDateTime? = null,
    val readAt: Map<A3Query, Long> = emptyMap(),
    val confirmation: String = "",
) {
    /**
     * Fresh only if read within the last 60 000 ms: a read at 1000 is fresh at 61 000 but not at
     * 61 001, nor at any time before 1000.
     */
    fun fresh(query: A3Query, now: Long): Boolean =
        readAt[query]?.let { now - it in 0..60_000 } == true
}
