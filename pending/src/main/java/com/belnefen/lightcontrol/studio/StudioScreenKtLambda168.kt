/*
 * Captures thirteen editor objects and state holders, including the program and the current color
 * holder, and exposes them as a three-argument callable. Each call supplies a paste-availability
 * flag, a callback taking a StudioColor and a parameterless paste callback. These reach
 * studioLambda168 as canPaste, onSetActive and onPaste, along with every captured field. The class
 * only routes values; whether or when the two callbacks run is decided inside studioLambda168.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class StudioScreenKtLambda168(
    val transport: StudioTransport,
    val program: StudioProgram,
    val state: MutableState<StudioPlaybackState?>,
    val workState: StudioWorkState,
    val revision: StudioEditRevision,
    val draftState: MutableState<StudioProject>,
    val selectionState: MutableState<StudioSelection?>,
    val range: StudioRange,
    val history: StudioHistory,
    val indexState: MutableIntState,
    val colorState: MutableState<StudioColor>,
    val scope: CoroutineScope,
    val store: StudioStore,
) : Function3<Boolean, Function1<StudioColor, Unit>, Function0<Unit>, Unit> {
    /**
     * p2 and p3 are themselves functions, so the caller decides what setting a color and pasting
     * do, while the captured fields supply the editor context.
     */
    override fun invoke(
        p1: Boolean,
        p2: Function1<StudioColor, Unit>,
        p3: Function0<Unit>
    ) {
        studioLambda168(
            transport = this.transport,
            program = this.program,
            state = this.state,
            workState = this.workState,
            revision = this.revision,
            draftState = this.draftState,
            selectionState = this.selectionState,
            range = this.range,
            history = this.history,
            indexState = this.indexState,
            colorState = this.colorState,
            scope = this.scope,
            store = this.store,
            canPaste = p1,
            onSetActive = p2,
            onPaste = p3,
        )
    }
    companion object {
        /**
         * Order matches the constructor, which starts with transport and program rather than the
         * playback state.
         */
        fun create(
            transport: StudioTransport,
            program: StudioProgram,
            state: MutableState<StudioPlaybackState?>,
            workState: StudioWorkState,
            revision: StudioEditRevision,
            draftState: MutableState<StudioProject>,
            selectionState: MutableState<StudioSelection?>,
            range: StudioRange,
            history: StudioHistory,
            indexState: MutableIntState,
            colorState: MutableState<StudioColor>,
            scope: CoroutineScope,
            store: StudioStore,
        ): StudioScreenKtLambda168 = StudioScreenKtLambda168(transport, program, state, workState, revision,
            draftState, selectionState, range, history, indexState, colorState, scope, store)
    }
}
