/*
 * Wraps twelve captured editor objects and Compose state holders as a callable that takes a tag id
 * and a StudioColor. Each call forwards every captured field, unchanged and by name, to
 * studioLambda161 together with the two arguments, so all behaviour lives in that function. The
 * state holders are kept as references, so values read through them reflect the moment of the
 * call, not the moment of construction.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class StudioScreenKtLambda161(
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
) : Function2<String, StudioColor, Unit> {
    override fun invoke(
        p1: String,
        p2: StudioColor
    ) {
        // p1 becomes tagId and p2 becomes color; the compiler catches a swap only because the two
        // types differ.
        studioLambda161(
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
            color = p2,
        )
    }
    companion object {
        /**
         * Builds an instance from arguments in constructor order and adds nothing beyond the
         * constructor.
         */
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
        ): StudioScreenKtLambda161 = StudioScreenKtLambda161(state, workState, transport, revision,
            draftState, selectionState, range, history, indexState, nameState, scope, store)
    }
}
