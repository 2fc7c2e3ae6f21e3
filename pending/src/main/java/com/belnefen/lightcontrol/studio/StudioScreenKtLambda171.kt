/*
 * Holds the transport and the playback state holder, and passes both to studioLambda171 in that
 * order on each parameterless call.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableState

class StudioScreenKtLambda171(
    val transport: StudioTransport,
    val state: MutableState<StudioPlaybackState?>
) : Function0<Unit> {
    override fun invoke() {
        studioLambda171(this.transport, this.state)
    }
    companion object {
        fun create(transport: StudioTransport, state: MutableState<StudioPlaybackState?>): StudioScreenKtLambda171 = StudioScreenKtLambda171(transport, state)
    }
}
