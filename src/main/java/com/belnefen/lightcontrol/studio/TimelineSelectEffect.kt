package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * editingScope is captured once as a plain value, so a changed range needs a new instance. The
 * state holders are passed on as they are.
 */
private class TimelineSelectEffect(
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
     * The arguments are positional, so they must stay in selectEffect's parameter order.
     */
    override fun invoke(clip: StudioClip, effect: StudioEffect) =
        selectEffect(
            transport, editingScope, workState, editRevision,
            message, focusedGroupID, history, historyVersion, selected,
            scope, store, clip, effect,
        )
}
