/*
 * Holds a transport and a state holder and passes both to bindTransport on each invoke, so the
 * call can be passed around as a plain callback.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableState

/** `StudioScreen` 中 lambda 的函数对象。 */
internal class StudioScreenLambda84(
    val transport: StudioTransport,
    val state: MutableState<*>,
) : Function0<Unit> {
    override fun invoke() = bindTransport(transport, state)

    companion object {
        fun create(transport: StudioTransport, state: MutableState<*>): StudioScreenLambda84 =
            StudioScreenLambda84(transport, state)
    }
}
