/*
 * Captures thirteen editor objects and state holders, among them the program and the name, color
 * and style holders, as a five-argument callable. Each call passes a StudioStyle, a
 * StudioComplexity, an Int seed, a seed StudioColor and an overwrite flag to studioLambda170 as
 * style, complexity, seed, seedColor and overwrite, together with every captured field. Unlike the
 * other editor callbacks here, it captures styleState and no draft or selection holder.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class StudioScreenKtLambda170(
    val program: StudioProgram,
    val state: MutableState<StudioPlaybackState?>,
    val transport: StudioTransport,
    val store: StudioStore,
    val revision: StudioEditRevision,
    val range: StudioRange,
    val history: StudioHistory,
    val nameState: MutableState<String>,
    val indexState: MutableIntState,
    val colorState: MutableState<StudioColor>,
    val styleState: MutableState<StudioStyle>,
    val workState: StudioWorkState,
    val scope: CoroutineScope,
) : Function5<StudioStyle, StudioComplexity, Int, StudioColor, Boolean, Unit> {
    override fun invoke(
        p1: StudioStyle,
        p2: StudioComplexity,
        p3: Int,
        p4: StudioColor,
        p5: Boolean
    ) {
        // Fields are bound by name, but p1 to p5 are positional at the call site, so a caller must
        // pass the style, complexity, seed, seed color and flag in that order.
        studioLambda170(
            program = this.program,
            state = this.state,
            transport = this.transport,
            store = this.store,
            revision = this.revision,
            range = this.range,
            history = this.history,
            nameState = this.nameState,
            indexState = this.indexState,
            colorState = this.colorState,
            styleState = this.styleState,
            workState = this.workState,
            scope = this.scope,
            style = p1,
            complexity = p2,
            seed = p3,
            seedColor = p4,
            overwrite = p5,
        )
    }
    companion object {
        /**
         * Parameter order matches the constructor exactly, because create passes them
         * positionally.
         */
        fun create(
            program: StudioProgram,
            state: MutableState<StudioPlaybackState?>,
            transport: StudioTransport,
            store: StudioStore,
            revision: StudioEditRevision,
            range: StudioRange,
            history: StudioHistory,
            nameState: MutableState<String>,
            indexState: MutableIntState,
            colorState: MutableState<StudioColor>,
            styleState: MutableState<StudioStyle>,
            workState: StudioWorkState,
            scope: CoroutineScope,
        ): StudioScreenKtLambda170 = StudioScreenKtLambda170(program, state, transport, store, revision,
            range, history, nameState, indexState, colorState, styleState, workState, scope)
    }
}
