/*
 * Captures twelve editor objects and state holders, including the program and the name and color
 * holders, as a callable that takes three strings. Each call forwards every captured field by name
 * to studioLambda173, together with the strings as tagId, oldTagId and newTagId. No draft or
 * selection holder is captured.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class StudioScreenKtLambda173(
    val transport: StudioTransport,
    val program: StudioProgram,
    val revision: StudioEditRevision,
    val range: StudioRange,
    val history: StudioHistory,
    val state: MutableState<StudioPlaybackState?>,
    val indexState: MutableIntState,
    val nameState: MutableState<String>,
    val colorState: MutableState<StudioColor>,
    val workState: StudioWorkState,
    val scope: CoroutineScope,
    val store: StudioStore,
) : Function3<String, String, String, Unit> {
    /**
     * All three parameters share the String type, so the compiler cannot catch a caller that
     * passes them out of order; the expected order is the tag id, then the old id, then the new
     * id.
     */
    override fun invoke(
        p1: String,
        p2: String,
        p3: String
    ) {
        studioLambda173(
            transport = this.transport,
            program = this.program,
            revision = this.revision,
            range = this.range,
            history = this.history,
            state = this.state,
            indexState = this.indexState,
            nameState = this.nameState,
            colorState = this.colorState,
            workState = this.workState,
            scope = this.scope,
            store = this.store,
            tagId = p1,
            oldTagId = p2,
            newTagId = p3,
        )
    }
    companion object {
        /**
         * Takes transport first, matching the constructor it calls positionally.
         */
        fun create(
            transport: StudioTransport,
            program: StudioProgram,
            revision: StudioEditRevision,
            range: StudioRange,
            history: StudioHistory,
            state: MutableState<StudioPlaybackState?>,
            indexState: MutableIntState,
            nameState: MutableState<String>,
            colorState: MutableState<StudioColor>,
            workState: StudioWorkState,
            scope: CoroutineScope,
            store: StudioStore,
        ): StudioScreenKtLambda173 = StudioScreenKtLambda173(transport, program, revision, range, history,
            state, indexState, nameState, colorState, workState, scope, store)
    }
}
