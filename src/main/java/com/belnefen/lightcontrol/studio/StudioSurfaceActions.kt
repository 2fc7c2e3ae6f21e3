package com.belnefen.lightcontrol.studio

import android.net.Uri
import com.belnefen.lightcontrol.mutableStateView
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

/**
 * Runs one library operation of the studio's surfaces: playback pauses, the studio is busy until
 * it ends, pending draft saves land first, and the cache is not cleared meanwhile. A failure
 * becomes the studio's message.
 */
internal fun task(
    workState: StudioWorkState,
    transport: StudioTransport,
    scope: CoroutineScope,
    store: StudioStore,
    message: MutableState<in String>,
    block: suspend () -> Unit,
) {
    if (workState.working) return
    transport.pause()
    workState.working = true
    val lease = StudioCacheControl.beginTask()
    workState.operationJob = scope.launch(start = CoroutineStart.LAZY) {
        try {
            store.awaitDraftSaves()
            block()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            message.value = studioImportError(error)
        } finally {
            lease.close()
            workState.working = false
            workState.operationJob = null
        }
    }
    workState.operationJob?.start()
}

/** Closes the open program: edits snapshotted from it are refused from now on. */
internal fun clearProgram(editRevision: StudioEditRevision, transport: StudioTransport, activeProgramID: MutableState<String?>) {
    editRevision.advance()
    transport.clear()
    activeProgramID.value = null
}

/**
 * Opens a saved program: the open one is saved first, the requested one is read from disk, and
 * the editor starts on it with an empty history, no selection and its repeat groups recognised
 * again.
 */
internal suspend fun openProgram(
    editRevision: StudioEditRevision,
    transport: StudioTransport,
    store: StudioStore,
    workState: StudioWorkState,
    history: StudioHistory,
    historyVersion: MutableIntState,
    selected: MutableState<String?>,
    showLibrary: MutableState<Boolean>,
    focusedGroupId: MutableState<String?>,
    repetitionRetry: MutableIntState,
    activeProgramId: MutableState<String?>,
    program: StudioProgram,
    fromPlayer: Boolean,
    restoreMemento: Boolean,
) {
    // The player keeps no edits of its own, so the open program is saved only from the editor.
    open(
        editRevision, transport, store, workState, history, historyVersion, studioSelection(selected), showLibrary,
        focusedGroupId, repetitionRetry, activeProgramId, program, replaceCurrent = fromPlayer, restoreMemento = restoreMemento,
    )
    workState.initializationError = null
}

/** Opens a program from the studio's list: in the editor for editing, in the player for playing. */
internal suspend fun ProgramOpenTask(
    program: StudioProgram,
    editor: Boolean,
    transport: StudioTransport,
    editRevision: StudioEditRevision,
    store: StudioStore,
    workState: StudioWorkState,
    history: StudioHistory,
    historyVersion: MutableIntState,
    selected: MutableState<String?>,
    showLibrary: MutableState<Boolean>,
    focusedGroupId: MutableState<String?>,
    repetitionRetry: MutableIntState,
    activeProgramId: MutableState<String?>,
    fineEditing: MutableState<Boolean>,
) {
    openProgram(
        editRevision, transport, store, workState, history, historyVersion, selected, showLibrary,
        focusedGroupId, repetitionRetry, activeProgramId, program, fromPlayer = !editor, restoreMemento = false,
    )
    // A program opens on its preview; fine editing is chosen there.
    fineEditing.value = false
}

/**
 * Starts an import: a light program's share file through the document picker, or music for a new
 * program, where the audio source sheet offers a music file or a screen recording.
 */
internal fun choose(
    workState: StudioWorkState,
    transport: StudioTransport,
    importAsAudio: MutableState<Boolean>,
    associate: MutableState<Boolean>,
    showAudioSource: MutableState<Boolean>,
    store: StudioStore,
    videoImporter: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    importer: ManagedActivityResultLauncher<Array<String>, Uri?>,
    scope: CoroutineScope,
    message: MutableState<in String>,
    audio: Boolean,
) {
    if (workState.busy) return
    transport.pause()
    importAsAudio.value = audio
    associate.value = false
    if (audio) {
        showAudioSource.value = true
    } else {
        runCatching { importer.launch(arrayOf("*/*")) }.onFailure { message.value = "无法打开文件选择器。" }
    }
}

/**
 * Applies one edit to the open program: the edit is checked against the repeat group being
 * edited (a refused one becomes the message), recorded for undo, and handed to the transport; a
 * selection or focus that the edit removed is dropped, then [afterApplied] runs. An edit that
 * changes nothing leaves history alone.
 */
internal fun editProgram(
    workState: StudioWorkState,
    transport: StudioTransport,
    editRevision: StudioEditRevision,
    message: MutableState<in String>,
    focusedGroupId: MutableState<String?>,
    editingScope: StudioRange?,
    history: StudioHistory,
    historyVersion: MutableIntState,
    selectedClipId: MutableState<String?>,
    scope: CoroutineScope,
    store: StudioStore,
    afterApplied: () -> Unit = {},
    transform: (StudioProgram) -> StudioProgram,
) {
    if (workState.busy) return
    transport.program ?: return
    try {
        applyEdit(transport, editRevision, editingScope, history, focusedGroupId, historyVersion, studioSelection(selectedClipId), transform = transform)
    } catch (error: IllegalArgumentException) {
        message.value = error.message ?: "编辑失败，请重试。"
        return
    }
    afterApplied()
}

/** The surfaces' clip selection (null for none) as the screen's handlers hold it ("" for none). */
private fun studioSelection(selected: MutableState<String?>): MutableState<String> =
    mutableStateView({ selected.value.orEmpty() }) { id -> selected.value = id.ifEmpty { null } }

/** Gives a clip another effect, within the repeat group being edited. */
internal fun selectEffect(
    transport: StudioTransport,
    editingScope: StudioRange?,
    workState: StudioWorkState,
    editRevision: StudioEditRevision,
    message: MutableState<in String>,
    focusedGroupID: MutableState<String?>,
    history: StudioHistory,
    historyVersion: MutableIntState,
    selected: MutableState<String?>,
    scope: CoroutineScope,
    store: StudioStore,
    clip: StudioClip,
    effect: StudioEffect,
) = editProgram(workState, transport, editRevision, message, focusedGroupID, editingScope, history, historyVersion, selected, scope, store) { current ->
    StudioEditingScope.place(current, clip.copy(effect = effect, manuallyEdited = true), editingScope)
}

/**
 * Starts editing a clip's parameters: playback pauses and the parameter panel centres on the
 * clip, from its start to its end.
 */
internal fun beginParameterEditing(transport: StudioTransport, parameterCenter: MutableState<Pair<Int, Int>?>, clip: StudioClip) {
    transport.pause()
    parameterCenter.value = clip.startMs to clip.endMs
}

/** The next effect speed of the clip's menu (调速): its period in ms, 1000 → 500 → 250 → 2000 → 1000. */
internal fun nextStudioSpeed(periodMs: Int): Int = when {
    periodMs > 1_000 -> 1_000
    periodMs > 500 -> 500
    periodMs > 250 -> 250
    else -> 2_000
}
