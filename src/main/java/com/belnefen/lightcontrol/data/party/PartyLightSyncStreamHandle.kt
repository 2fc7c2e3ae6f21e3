/*
 * Stop flag shared by the caller and the stream thread; closed() gives a handle that starts
 * stopped, for rejected opens.
 */
package com.belnefen.lightcontrol.data.party

import java.util.concurrent.atomic.AtomicBoolean

class PartyLightSyncStreamHandle private constructor(
    private val closed: AtomicBoolean,
) {
    constructor() : this(AtomicBoolean(false))

    fun close() {
        closed.set(true)
    }

    fun isClosed(): Boolean = closed.get()

    companion object {
        fun closed(): PartyLightSyncStreamHandle = PartyLightSyncStreamHandle(AtomicBoolean(true))
    }
}
