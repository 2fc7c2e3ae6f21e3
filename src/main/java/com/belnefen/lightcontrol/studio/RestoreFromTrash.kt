/*
 * Restores one trashed file through the store on the IO dispatcher. It then drops that file's rows
 * from the trash list and refreshes the program state.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

suspend fun restoreFromTrash(
    store: StudioStore,
    file: File,
    trashRows: MutableState<List<Pair<File, StudioProgram>>>,
    programs: MutableState<List<StudioProgram>>,
    trashCount: MutableIntState,
    queueIDs: MutableState<List<String>>,
    message: MutableState<String>
) {
    runInterruptible(Dispatchers.IO) { store.restore(file) }
    // Rows are matched by File equality, and this runs only if restore did not throw.
    trashRows.value = trashRows.value.filterNot { it.first == file }
    refresh(store, programs, trashCount, queueIDs, message)
}
