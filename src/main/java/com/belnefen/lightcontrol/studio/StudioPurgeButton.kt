/*
 * Renders a text button that permanently deletes a given set of trash files. The click handler is
 * remembered per files, transport, scope and store. It clears the pending purge candidates, then
 * hands the deletion, trash-row filtering and refresh to task as one block.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

@Composable
internal fun StudioPurgeButton(
    transport: StudioTransport,
    scope: CoroutineScope,
    store: StudioStore,
    files: Set<File>,
    purgeCandidates: MutableState<Set<File>?>,
    trashRows: MutableState<List<Pair<File, StudioProgram>>>,
    programs: MutableState<List<StudioProgram>>,
    trashCount: MutableIntState,
    queueIDs: MutableState<List<String>>,
    message: MutableState<String>,
    workState: StudioWorkState
) {
    val purge = remember(files, transport, scope, store) {
        {
            // Candidates are cleared on click, before task runs the block.
            purgeCandidates.value = null
            task(workState, transport, scope, store, message) {
                runInterruptible(Dispatchers.IO) { store.deleteTrashEntries(files) }
                // Rows are removed only after deleteTrashEntries returns without throwing, and
                // every row whose file is in the set goes.
                trashRows.value = trashRows.value.filterNot { it.first in files }
                refresh(store, programs, trashCount, queueIDs, message)
            }
        }
    }

    TextButton(onClick = purge) { Text("永久删除") }
}
