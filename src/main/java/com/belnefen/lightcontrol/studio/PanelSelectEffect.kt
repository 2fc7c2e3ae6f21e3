package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Matches TimelineSelectEffect, so edits to selectEffect change both paths. editingScope is fixed
 * once this is built.
 */
private class PanelSelectEffect(
    private val transport: StudioTransport,
    private val editingScope: StudioRange?,
    private val workState: StudioWorkState,
    private val editRevision: StudioEditRevision,
    private val message: MutableState<String>,
    private val focusedGroupID: MutableState<String?>,
    private val history: StudioHistory,
    private val historyVersion: MutableIntState,
    private val selected: MutableState<String?>,
    private val scope: CoroutineScope,
    private val store: StudioStore,
) : (StudioClip, StudioEffect) -> Unit {
    /**
     * Keep this order in step with selectEffect's parameter list.
     */
    override fun invoke(clip: StudioClip, effect: StudioEffect) =
        selectEffect(
            transport, editingScope, workState, editRevision,
            message, focusedGroupID, history, historyVersion, selected,
            scope, store, clip, effect,
        )
}
