/*
 * Adapts the transport's play call to a no-argument function.
 */
package com.belnefen.lightcontrol.studio

private class StudioPlayAction(private val transport: StudioTransport) : () -> Unit {
    override fun invoke() {
        transport.play()
    }
}
