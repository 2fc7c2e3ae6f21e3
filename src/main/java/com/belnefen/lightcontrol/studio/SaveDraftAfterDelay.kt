/*
 * Saves the program being edited as a draft after a short pause, once no other work is busy. It
 * then updates that program's entry in the visible list, or sets a failure flag and a retry
 * message.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

internal suspend fun saveDraftAfterDelay(
    program: StudioProgram?,
    transport: StudioTransport,
    store: StudioStore,
    workState: StudioWorkState,
    draftSaveFailed: MutableState<Boolean>,
    programs: MutableState<List<StudioProgram>>,
    message: MutableState<String>,
) {
    // A null program returns at once, with nothing saved.
    val draft = program ?: return
    // If the coroutine is cancelled during this 400 ms pause, no save happens.
    delay(400)
    // Wait until no other work is running before saving.
    snapshotFlow { workState.busy }.first { !it }
    // The identity check skips this draft if the transport now holds a different object, such as a
    // newer edit.
    if (transport.program !== draft) return
    try {
        store.saveDraft(draft)
        draftSaveFailed.value = false
        // The check is repeated because the transport may have changed while saveDraft ran.
        if (transport.program === draft) {
            programs.value = programs.value.map { if (it.id == draft.id) draft else it }
        }
    } catch (requestCancellation: CancellationException) {
        throw requestCancellation
    } catch (e: Exception) {
        draftSaveFailed.value = true
        message.value = "保存失败，当前编辑仍在。请重试保存。"
    }
}
