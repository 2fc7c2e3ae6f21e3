/*
 * Same adapter as StudioScreenSeek: each value goes straight to transport.seek.
 */
package com.belnefen.lightcontrol.studio

internal class StudioScreenSeekAlt(
    private val transport: StudioTransport
) : (Int) -> Unit {
    override fun invoke(p1: Int) {
        transport.seek(p1)
    }
}
