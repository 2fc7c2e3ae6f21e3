/*
 * Bundles the same twelve captures used by the repeat-group callbacks, from workState through
 * store, into a parameterless callable. Invoking it hands each one by name to studioLambda174 and
 * does nothing else. Because the color holder and index holder are held as references, the
 * function sees their contents at call time.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class StudioScreenKtLambda174(
    val workState: StudioWorkState,
    val transport: StudioTransport,
    val history: StudioHistory,
    val repeatGroup: StudioRepeatGroup,
    val revision: StudioEditRevision,
    val draftState: MutableState<StudioProject>,
    val selectionState: MutableState<StudioSelection?>,
    val range: StudioRange,
    val colorState: MutableState<StudioColor>,
    val indexState: MutableIntState,
    val scope: CoroutineScope,
    val store: StudioStore,
) : Function0<Unit> {
    override fun invoke() {
        // No argument arrives at call time, so the outcome can vary between calls only through the
        // contents of the captured holders and objects.
        studioLambda174(
            workState = this.workState,
            transport = this.transport,
            history = this.history,
            repeatGroup = this.repeatGroup,
            revision = this.revision,
            draftState = this.draftState,
            selectionState = this.selectionState,
            range = this.range,
            colorState = this.colorState,
            indexState = this.indexState,
            scope = this.scope,
            store = this.store,
        )
    }
    companion object {
        /**
         * Returns a new instance on every call; the parameters follow constructor order
         * positionally.
         */
        fun create(
            workState: StudioWorkState,
            transport: StudioTransport,
            history: StudioHistory,
            repeatGroup: StudioRepeatGroup,
            revision: StudioEditRevision,
            draftState: MutableState<StudioProject>,
            selectionState: MutableState<StudioSelection?>,
            range: StudioRange,
            colorState: MutableState<StudioColor>,
            indexState: MutableIntState,
            scope: CoroutineScope,
            store: StudioStore,
        ): StudioScreenKtLambda174 = StudioScreenKtLambda174(workState, transport, history, repeatGroup,
            revision, draftState, selectionState, range, colorState, indexState, scope, store)
    }
}
