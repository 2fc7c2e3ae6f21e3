package com.belnefen.lightcontrol.studio

/** Invalidates mutation actions snapshotted from a replaced Studio program instance. */
internal class StudioEditRevision {
    private var value = 0L

    fun advance(): Long = ++value

    fun current(): Long = value

    /**
     * The ticket must equal the latest advance, and the basis must be the very same instance.
     */
    fun accepts(ticket: Long, basis: StudioProgram, current: StudioProgram): Boolean =
        ticket == value && basis === current
}
