/*
 * Adapts the transport's toggle call to a no-argument function.
 */
package com.belnefen.lightcontrol.studio

private class StudioToggleAction(private val transport: StudioTransport) : () -> Unit {
    override fun invoke() {
        transport.toggle()
    }
}
