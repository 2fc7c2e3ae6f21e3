/*
 * Wraps a transport as a function value that auditions any range passed in.
 */
package com.belnefen.lightcontrol.studio

internal class AuditionRangeFunction(
    private val transport: StudioTransport
) : (StudioRange) -> Unit {
    override fun invoke(range: StudioRange) {
        transport.audition(range)
    }
}
