/*
 * Captures the same twelve editor objects and state holders as the two-argument tag callback, but
 * takes only a tag id string. Each call forwards every field by name to studioLambda163 plus the
 * string as tagId. The class keeps nothing beyond the captured references, which are never
 * reassigned because every field is a val. The constructor and create produce identical objects.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class StudioScreenKtLambda163(
    val state: MutableState<StudioPlaybackState?>,
    val workState: StudioWorkState,
    val transport: StudioTransport,
    val revision: StudioEditRevision,
    val draftState: MutableState<StudioProject>,
    val selectionState: MutableState<StudioSelection?>,
    val range: StudioRange,
    val history: StudioHistory,
    val indexState: MutableIntState,
    val nameState: MutableState<String>,
    val scope: CoroutineScope,
    val store: StudioStore,
) : Function1<String, Unit> {
    override fun invoke(p1: String) {
        // p1 is the only call-time input and reaches studioLambda163 as tagId; every other
        // argument is fixed when the instance is built.
        studioLambda163(
            state = this.state,
            workState = this.workState,
            transport = this.transport,
            revision = this.revision,
            draftState = this.draftState,
            selectionState = this.selectionState,
            range = this.range,
            history = this.history,
            indexState = this.indexState,
            nameState = this.nameState,
            scope = this.scope,
            store = this.store,
            tagId = p1,
        )
    }
    companion object {
        fun create(
            state: MutableState<StudioPlaybackState?>,
            workState: StudioWorkState,
            transport: StudioTransport,
            revision: StudioEditRevision,
            draftState: MutableState<StudioProject>,
            selectionState: MutableState<StudioSelection?>,
            range: StudioRange,
            history: StudioHistory,
            indexState: MutableIntState,
            nameState: MutableState<String>,
            scope: CoroutineScope,
            store: StudioStore,
        ): StudioScreenKtLambda163 = StudioScreenKtLambda163(state, workState, transport, revision,
            draftState, selectionState, range, history, indexState, nameState, scope, store)
    }
}
