/*
 * Binds a transport, a Boolean and two state holders to toggleTransportState so the call can be
 * handed around as a no-argument action.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableState

/** `StudioScreen` 中 lambda 的函数对象。 */
internal class StudioScreenLambda80(
    val transport: StudioTransport,
    val enabled: Boolean,
    val state: MutableState<*>,
    val state1: MutableState<*>,
) : Function0<Unit> {
    /**
     * enabled is copied at construction, so a later change to the flag reaches this call only
     * through a new instance.
     */
    override fun invoke() = toggleTransportState(transport, enabled, state, state1)

    companion object {
        fun create(
            transport: StudioTransport,
            enabled: Boolean,
            state: MutableState<*>,
            state1: MutableState<*>,
        ): StudioScreenLambda80 = StudioScreenLambda80(transport, enabled, state, state1)
    }
}
