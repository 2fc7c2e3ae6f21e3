/*
 * Stops deferred actions that have gone stale. Each callback remembers the revision it was created
 * under and runs only if no invalidate or dispose happened since.
 */
package com.belnefen.lightcontrol.studio

class StudioPanelEditGate {
    private var revision = 0L
    private var disposed = false

    fun invalidate() {
        revision += 1
    }

    fun dispose() {
        disposed = true
        invalidate()
    }

    // The returned callback runs the action only if nothing invalidated the gate in between.
    fun afterApplied(action: () -> Unit): () -> Unit {
        val ticket = revision
        return {
            if (!disposed && ticket == revision) {
                // Bumping the revision first means each callback runs at most once, and other
                // callbacks from the same revision become no-ops.
                invalidate()
                action()
            }
        }
    }
}
