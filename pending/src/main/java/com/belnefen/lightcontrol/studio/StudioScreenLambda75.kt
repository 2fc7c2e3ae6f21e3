/*
 * Wraps a call to applyProgramEdit as a one-argument function object. The editing context,
 * history, Compose state holders and coroutine scope are captured once at construction, and each
 * invoke passes them, in the same order, together with the StudioProgram it receives. The holders
 * are shared by reference, so writes made by the callee are seen by the screen that created them.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** `StudioScreen` 中 lambda 的函数对象。 */
internal class StudioScreenLambda75(
    val revision: StudioEditRevision,
    val transport: StudioTransport,
    val store: StudioStore,
    val workState: StudioWorkState,
    val history: StudioHistory,
    val intState1: MutableIntState,
    val state2: MutableState<*>,
    val state3: MutableState<*>,
    val state4: MutableState<*>,
    val intState5: MutableIntState,
    val state6: MutableState<*>,
    val state7: MutableState<*>,
    val scope: CoroutineScope,
    val state8: MutableState<*>,
) : Function1<StudioProgram, Unit?> {
    /**
     * The result of applyProgramEdit is returned unchanged, null included, as the Unit? type
     * allows. Several captured values share the type MutableState<*>, so swapping two of them
     * would still compile; only their position here ties each to its role.
     */
    override fun invoke(nextProgram: StudioProgram) = applyProgramEdit(
        revision,
        transport,
        store,
        workState,
        history,
        intState1,
        state2,
        state3,
        state4,
        intState5,
        state6,
        state7,
        scope,
        state8,
        nextProgram,
    )

    companion object {
        fun create(
            revision: StudioEditRevision,
            transport: StudioTransport,
            store: StudioStore,
            workState: StudioWorkState,
            history: StudioHistory,
            intState1: MutableIntState,
            state2: MutableState<*>,
            state3: MutableState<*>,
            state4: MutableState<*>,
            intState5: MutableIntState,
            state6: MutableState<*>,
            state7: MutableState<*>,
            scope: CoroutineScope,
            state8: MutableState<*>,
        ): StudioScreenLambda75 = StudioScreenLambda75(
            revision,
            transport,
            store,
            workState,
            history,
            intState1,
            state2,
            state3,
            state4,
            intState5,
            state6,
            state7,
            scope,
            state8,
        )
    }
}
