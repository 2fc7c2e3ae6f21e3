/*
 * Keeps bounded undo and redo stacks of whole program snapshots. record pushes onto past, keeping
 * at most 40 and dropping the oldest, and empties future. undo and redo move the current program
 * onto the opposite stack. A revision counter rises on every change, so a Move prepared earlier
 * commits only if neither stack changed in the meantime.
 */
package com.belnefen.lightcontrol.studio

import kotlin.collections.ArrayDeque

class StudioHistory {
    private val past = ArrayDeque<StudioProgram>()
    private val future = ArrayDeque<StudioProgram>()
    private var revision = 0L

    class Move(val candidate: StudioProgram, val redo: Boolean, internal val revision: Long)

    fun prepareMove(redo: Boolean = false): Move? =
        (if (redo) future else past).lastOrNull()?.let { Move(it, redo, revision) }

    fun commitMove(current: StudioProgram, move: Move): StudioProgram? =
        if (move.revision == revision && (if (move.redo) future else past).lastOrNull() === move.candidate) {
            if (move.redo) redo(current) else undo(current)
        } else {
            null
        }

    fun record(p: StudioProgram) {
        revision += 1
        past.addLast(p); if (past.size > 40) past.removeFirst(); future.clear()
    }
    fun undo(current: StudioProgram, permits: (StudioProgram) -> Boolean = { true }): StudioProgram? {
        if (past.isEmpty() || !permits(past.last())) return null
        revision += 1
        future.addLast(current); return past.removeLast()
    }
    fun redo(current: StudioProgram, permits: (StudioProgram) -> Boolean = { true }): StudioProgram? {
        if (future.isEmpty() || !permits(future.last())) return null
        revision += 1
        past.addLast(current); return future.removeLast()
    }
    fun clear() { revision += 1; past.clear(); future.clear() }
    val canUndo: Boolean get() = past.isNotEmpty()
    val canRedo: Boolean get() = future.isNotEmpty()
}
