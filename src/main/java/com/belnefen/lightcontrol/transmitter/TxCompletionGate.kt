/*
 * Holds completed response data for one request id and session pair. record keeps a copy,
 * acknowledge returns it once and then resets, and clear increases the generation so calls made
 * with the old session no longer match.
 */
package com.belnefen.lightcontrol.transmitter

class TxCompletionGate {
    private var id = 0
    private var generation = 0L
    private var completed: ByteArray? = null

    fun begin(request: Int, session: Long) {
        id = request
        generation = session
        completed = null
    }

    fun record(request: Int, session: Long, data: ByteArray) {
        if (id != request || generation != session) return
        completed = data.copyOf()
    }

    fun acknowledge(request: Int, session: Long): ByteArray? {
        if (id != request || generation != session) return null
        val data = completed ?: return null
        id = 0
        completed = null
        return data
    }

    fun clear() {
        id = 0
        completed = null
        generation += 1
    }
}
