/*
 * Automatically discovers repeat sections for the current program, but only once the library is
 * loaded and no repetition groups exist. Discovery runs on the IO dispatcher and merging on the
 * Default dispatcher. The merged program is committed as an undoable edit. A cache task lease is
 * held throughout, and the finally block closes it and clears the progress flag.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

internal suspend fun recognizeRepeats(
    transport: StudioTransport,
    workState: StudioWorkState,
    store: StudioStore,
    editRevision: StudioEditRevision,
    history: StudioHistory,
    recognizingRepeats: MutableState<Boolean>,
    repetitionError: MutableState<String?>,
    historyVersion: MutableIntState
) {
    // Both flags are reset first, so an early return leaves no stale progress or error showing.
    recognizingRepeats.value = false
    repetitionError.value = null
    val basis = transport.program ?: return
    if (!workState.libraryLoaded || basis.hasRepetitionGroups) return
    val audio = store.audio(basis)
    // Discovery needs audio or stored music features; with neither, it exits before the progress
    // flag is raised.
    if (audio == null && !basis.hasMusicFeatures) return
    recognizingRepeats.value = true
    val lease = StudioCacheControl.beginTask()
    try {
        val discovery = runInterruptible(Dispatchers.IO) {
            StudioRepeatGroups.discover(basis, audio)
        }
        val current = transport.program ?: return
        val ticket = editRevision.current()
        val merged = runInterruptible(Dispatchers.Default) {
            StudioRepeatGroups.acceptDiscovery(current, basis, discovery)
        }
        // Drop the result if the program was edited while discovery ran.
        if (!editRevision.accepts(ticket, current, transport.program ?: return)) return
        editRevision.advance()
        // The pre-merge program goes into history so the recognition can be undone.
        history.record(current)
        historyVersion.intValue += 1
        transport.update(merged, false)
    } catch (error: CancellationException) {
        // Cancellation is rethrown so it is never shown as a recognition error.
        throw error
    } catch (error: Exception) {
        repetitionError.value = error.message ?: "重复段落识别失败，请重试。"
    } finally {
        lease.close()
        recognizingRepeats.value = false
    }
}
