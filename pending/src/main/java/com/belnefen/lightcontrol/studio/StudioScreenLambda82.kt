/*
 * Captures one transport and calls stopTransport on it each time the no-argument action is
 * invoked.
 */
package com.belnefen.lightcontrol.studio

/** `StudioScreen` 中 lambda 的函数对象。 */
internal class StudioScreenLambda82(
    val transport: StudioTransport,
) : Function0<Unit> {
    override fun invoke() = stopTransport(transport)

    companion object {
        fun create(transport: StudioTransport): StudioScreenLambda82 = StudioScreenLambda82(transport)
    }
}
