/*
 * Wraps transport.toggle as a callback; each invocation toggles exactly once.
 */
package com.belnefen.lightcontrol.studio

internal class StudioScreenToggle(
    private val transport: StudioTransport
) : () -> Unit {
    override fun invoke() {
        transport.toggle()
    }
}
