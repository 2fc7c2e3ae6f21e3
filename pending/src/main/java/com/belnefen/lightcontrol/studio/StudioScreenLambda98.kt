/*
 * Adapts setBrightness to a Float callback, pairing each incoming value with the transport
 * captured at creation. No clamping or rounding happens here.
 */
package com.belnefen.lightcontrol.studio

/** `StudioScreen` 中 lambda 的函数对象。 */
internal class StudioScreenLambda98(
    val transport: StudioTransport,
) : Function1<Float, Unit> {
    override fun invoke(value: Float) = setBrightness(transport, value)

    companion object {
        fun create(transport: StudioTransport): StudioScreenLambda98 = StudioScreenLambda98(transport)
    }
}
