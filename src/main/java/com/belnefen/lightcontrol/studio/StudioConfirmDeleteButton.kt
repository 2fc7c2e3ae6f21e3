package com.belnefen.lightcontrol.studio

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

@Composable
private fun StudioConfirmDeleteButton(
    transport: StudioTransport,
    scope: CoroutineScope,
    store: StudioStore,
    editRevision: StudioEditRevision,
    activeProgramID: MutableState<String?>,
    deleteCandidate: MutableState<StudioProgram?>,
    programs: MutableState<List<StudioProgram>>,
    trashCount: MutableIntState,
    queueIDs: MutableState<List<String>>,
    message: MutableState<String?>,
    workState: StudioWorkState,
) {
    // Requires a non-null candidate. If the open program shares its id, the transport's instance
    // is trashed instead. The candidate is cleared before the task starts.
    TextButton(
        onClick = {
            val candidate = if (
                transport.program?.id != deleteCandidate.value?.id
            ) deleteCandidate.value!! else transport.program ?: deleteCandidate.value!!
            deleteCandidate.value = null
            task(workState, transport, scope, store, message) {
                // Blocking store call runs on IO; cancellation interrupts the thread.
                runInterruptible(Dispatchers.IO) { store.moveToTrash(candidate) }
                // Clear the editor only if the trashed program is still open.
                if (transport.program?.id == candidate.id) {
                    clearProgram(editRevision, transport, activeProgramID)
                }
                refresh(store, programs, trashCount, queueIDs, message)
            }
        }
    ) { Text("移入回收站") }
}
