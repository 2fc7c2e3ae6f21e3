/*
 * Duplicates a program through the store on the IO dispatcher, refreshes the library state, then
 * passes the copy to open along with the editing state. Fine editing is turned off last. The steps
 * run in order inside one suspend call.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

internal suspend fun duplicateAndOpen(
    store: StudioStore,
    transport: StudioTransport,
    row: StudioProgram,
    programs: MutableState<List<StudioProgram>>,
    trashCount: MutableIntState,
    queueIDs: MutableState<List<String>>,
    message: MutableState<String>,
    revision: StudioEditRevision,
    workState: StudioWorkState,
    history: StudioHistory,
    historyVersion: MutableIntState,
    selected: MutableState<String>,
    showLibrary: MutableState<Boolean>,
    focusedGroupID: MutableState<String?>,
    repetitionRetry: MutableIntState,
    activeProgramID: MutableState<String?>,
    fineEditing: MutableState<Boolean>
) {
    // Duplicate the transport's loaded program when it is the same one, so unsaved edits are kept.
    val copy = runInterruptible(Dispatchers.IO) {
        // If the transport holds no program, or one with a different id, the stored row is
        // duplicated instead.
        store.duplicate(transport.program?.takeIf { it.id == row.id } ?: row)
    }
    // Refresh is called only after store.duplicate has returned.
    refresh(store, programs, trashCount, queueIDs, message)
    open(
        revision, transport, store, workState, history, historyVersion, selected, showLibrary,
        focusedGroupID, repetitionRetry, activeProgramID, copy
    )
    // Fine editing is cleared only after open returns, so if duplicate or open throws it keeps its
    // value.
    fineEditing.value = false
}
