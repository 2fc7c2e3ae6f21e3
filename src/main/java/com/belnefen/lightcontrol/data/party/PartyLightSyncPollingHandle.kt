/*
 * Atomic stop flag, set by the owner and polled by the polling thread.
 */
package com.belnefen.lightcontrol.data.party

import java.util.concurrent.atomic.AtomicBoolean

class PartyLightSyncPollingHandle {
    private val closed = AtomicBoolean(false)
    fun close() = closed.set(true)
    val isClosed: Boolean get() = closed.get()
}
