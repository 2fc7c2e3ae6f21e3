/*
 * Turns twelve captured editor objects and holders, including the repeat group, the draft project
 * holder and the selection holder, into a parameterless callable. Each invocation forwards all of
 * them by name to studioLambda176, which does the actual work. The capture list and its order are
 * identical to those of StudioScreenKtLambda166 and StudioScreenKtLambda174; only the target
 * function differs.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class StudioScreenKtLambda176(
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
        // Named arguments keep each field attached to its matching parameter, even if
        // studioLambda176 reorders its parameter list.
        studioLambda176(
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
         * Calls the constructor positionally, so both lists must keep the same order.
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
        ): StudioScreenKtLambda176 = StudioScreenKtLambda176(workState, transport, history, repeatGroup,
            revision, draftState, selectionState, range, colorState, indexState, scope, store)
    }
}
