/*
 * Binds a StudioRepeatGroup, the work state, a transport and four state holders to runRepeatGroup,
 * giving a no-argument action tied to one group. The group is fixed at construction, so each group
 * needs its own instance.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableState

/** `StudioScreen` 中 lambda 的函数对象。 */
internal class StudioScreenLambda95(
    val group: StudioRepeatGroup,
    val state: MutableState<*>,
    val workState: StudioWorkState,
    val transport: StudioTransport,
    val state1: MutableState<*>,
    val state2: MutableState<*>,
    val state3: MutableState<*>,
) : Function0<Unit> {
    /**
     * state goes second, before workState, and state1 to state3 follow transport. Since all four
     * are MutableState<*>, only their position tells the callee which holder plays which role.
     */
    override fun invoke() = runRepeatGroup(group, state, workState, transport, state1, state2, state3)

    companion object {
        fun create(
            group: StudioRepeatGroup,
            state: MutableState<*>,
            workState: StudioWorkState,
            transport: StudioTransport,
            state1: MutableState<*>,
            state2: MutableState<*>,
            state3: MutableState<*>,
        ): StudioScreenLambda95 = StudioScreenLambda95(
            group,
            state,
            workState,
            transport,
            state1,
            state2,
            state3,
        )
    }
}
