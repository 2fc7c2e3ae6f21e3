/*
 * Opens a program for editing by passing it, together with the studio's shared editor state, to
 * open, and then turns fine-editing mode off. It must run in a coroutine, and the reset happens
 * only after open returns normally.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun openRowForEditing(
    program: StudioProgram,
    revision: StudioEditRevision,
    transport: StudioTransport,
    store: StudioStore,
    workState: StudioWorkState,
    history: StudioHistory,
    historyVersion: MutableIntState,
    selected: MutableState<String>,
    showLibrary: MutableState<Boolean>,
    focusedGroupID: MutableState<String?>,
    repetitionRetry: MutableIntState,
    activeProgramID: MutableState<String?>,
    fineEditing: MutableState<Boolean>,
) {
    open(
        revision,
        transport,
        store,
        workState,
        history,
        historyVersion,
        selected,
        showLibrary,
        focusedGroupID,
        repetitionRetry,
        activeProgramID,
        program,
    )
    // This runs after open, so an exception thrown by open leaves fine-editing mode unchanged.
    fineEditing.value = false
}
