/*
 * Opens one program row and then starts playback. The suspending invoke awaits open, which
 * receives the edit revision, transport, store, work state, history and the shared selection,
 * library, focus, retry and active-program states plus the row itself.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class StudioScreenOpenAndPlay(
    private val row: StudioProgram,
    private val transport: StudioTransport,
    private val editRevision: StudioEditRevision,
    private val store: StudioStore,
    private val workState: StudioWorkState,
    private val history: StudioHistory,
    private val historyVersion: MutableIntState,
    private val selected: MutableState<String>,
    private val showLibrary: MutableState<Boolean>,
    private val focusedGroupID: MutableState<String?>,
    private val repetitionRetry: MutableIntState,
    private val activeProgramID: MutableState<String?>
) {
    suspend operator fun invoke() {
        open(
            editRevision, transport, store, workState, history, historyVersion,
            selected, showLibrary, focusedGroupID, repetitionRetry, activeProgramID, row
        )
        // Reached only once the suspending open call has returned, so play acts on the transport
        // as open left it.
        transport.play()
    }
}
