/*
 * Installs the end-of-playback handler that keeps a queue moving. invoke starts no playback
 * itself; it assigns a closure to transport.onEnd, replacing any earlier handler. The closure
 * reads mode.intValue when playback ends rather than when it is installed, so later mode changes
 * take effect. Advancing goes through studioScreenNext with the arguments 1 and true.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class StudioScreenQueueAdvance(
    private val transport: StudioTransport,
    private val editor: Boolean,
    private val queue: List<StudioProgram>,
    private val mode: MutableIntState,
    private val editRevision: StudioEditRevision,
    private val store: StudioStore,
    private val workState: StudioWorkState,
    private val history: StudioHistory,
    private val historyVersion: MutableIntState,
    private val selected: MutableState<String>,
    private val showLibrary: MutableState<Boolean>,
    private val focusedGroupID: MutableState<String?>,
    private val repetitionRetry: MutableIntState,
    private val activeProgramID: MutableState<String?>,
    private val scope: CoroutineScope,
    private val message: MutableState<String>
) {
    /**
     * The editor flag and the queue list are fixed at construction, so a changed queue takes a new
     * instance and another call.
     */
    operator fun invoke() {
        // When playback ends outside the editor: mode 1 replays the program, mode 2 always
        // moves on, any other mode moves on only until the last program of the queue.
        transport.onEnd = {
            if (!editor) {
                when (mode.intValue) {
                    1 -> {
                        // Seeking to 0 first makes the replay start from the beginning.
                        transport.seek(0)
                        transport.play()
                    }
                    2 -> studioScreenNext(
                        queue, transport, editRevision, store, workState, history,
                        historyVersion, selected, showLibrary, focusedGroupID,
                        repetitionRetry, activeProgramID, scope, message, 1, true
                    )
                    else -> {
                        // Locates the loaded program by id; a null program, or one not in the
                        // queue, gives -1.
                        val i = queue.indexOfFirst { it.id == transport.program?.id }
                        // Example: with three programs, index 0 or 1 advances, index 2 (lastIndex)
                        // stops, and -1 stops; an empty queue has lastIndex -1, so it never
                        // advances.
                        if (i >= 0 && i < queue.lastIndex) {
                            studioScreenNext(
                                queue, transport, editRevision, store, workState, history,
                                historyVersion, selected, showLibrary, focusedGroupID,
                                repetitionRetry, activeProgramID, scope, message, 1, true
                            )
                        }
                    }
                }
            }
        }
    }
}
