/*
 * Pairs a transport with a state holder and hands both to sendFromState on each invoke. The
 * holder's current contents are whatever it holds at call time.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableState

/** `StudioScreen` 中 lambda 的函数对象。 */
internal class StudioScreenLambda96(
    val transport: StudioTransport,
    val state: MutableState<*>,
) : Function0<Unit> {
    override fun invoke() = sendFromState(transport, state)

    companion object {
        fun create(transport: StudioTransport, state: MutableState<*>): StudioScreenLambda96 =
            StudioScreenLambda96(transport, state)
    }
}
