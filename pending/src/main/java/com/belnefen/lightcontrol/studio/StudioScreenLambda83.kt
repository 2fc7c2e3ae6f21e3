/*
 * Captures one transport and calls resetTransport on it each time the no-argument action is
 * invoked.
 */
package com.belnefen.lightcontrol.studio

/** `StudioScreen` 中 lambda 的函数对象。 */
internal class StudioScreenLambda83(
    val transport: StudioTransport,
) : Function0<Unit> {
    override fun invoke() = resetTransport(transport)

    companion object {
        fun create(transport: StudioTransport): StudioScreenLambda83 = StudioScreenLambda83(transport)
    }
}
