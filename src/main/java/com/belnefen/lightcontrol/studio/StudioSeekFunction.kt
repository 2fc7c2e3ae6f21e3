/*
 * Adapts transport.seek to an (Int) -> Unit function.
 */
package com.belnefen.lightcontrol.studio

private class StudioSeekFunction(private val transport: StudioTransport) : (Int) -> Unit {
    override fun invoke(position: Int) {
        transport.seek(position)
    }
}
