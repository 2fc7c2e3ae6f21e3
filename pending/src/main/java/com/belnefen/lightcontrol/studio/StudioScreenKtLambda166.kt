/*
 * Captures twelve editor objects and state holders, including a repeat group and the current color
 * holder, as a parameterless callable. Every call forwards all of them by name to studioLambda166,
 * and nothing is computed here. The playback state holder and name holder that the tag callbacks
 * capture are absent, so studioLambda166 cannot reach them through this object.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class StudioScreenKtLambda166(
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
        // With no call-time arguments, each invocation passes exactly the values fixed at
        // construction, so repeated calls differ only through what the mutable holders contain by
        // then.
        studioLambda166(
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
         * Passes its parameters positionally, so this list must stay in constructor order.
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
        ): StudioScreenKtLambda166 = StudioScreenKtLambda166(workState, transport, history, repeatGroup,
            revision, draftState, selectionState, range, colorState, indexState, scope, store)
    }
}
