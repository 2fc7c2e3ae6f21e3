/*
 * Wraps a transport, a Boolean-taking callback and an enabled flag as a no-argument callback
 * forwarding all three to studioScreenLambda140; enabled is a plain Boolean, fixed when the
 * instance is built.
 */
package com.belnefen.lightcontrol.studio

class StudioScreenLambda140(
    val transport: StudioTransport,
    val onResult: Function1<Boolean, Unit>,
    val enabled: Boolean
) : Function0<Unit> {
    override fun invoke() {
      studioScreenLambda140(transport, onResult, enabled)
    }
    companion object {
        @JvmStatic
        fun create(
            transport: StudioTransport,
            onResult: Function1<Boolean, Unit>,
            enabled: Boolean
        ): StudioScreenLambda140 = StudioScreenLambda140(transport, onResult, enabled)
    }
}
