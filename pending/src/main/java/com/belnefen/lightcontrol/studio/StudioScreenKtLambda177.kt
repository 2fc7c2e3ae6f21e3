/*
 * Holds the transport, the playback state holder, the name holder and the color holder, and passes
 * all four in that order to studioLambda177 on each parameterless call. Results depend only on
 * what these captures contain when it is invoked.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableState

class StudioScreenKtLambda177(
    val transport: StudioTransport,
    val state: MutableState<StudioPlaybackState?>,
    val nameState: MutableState<String>,
    val colorState: MutableState<StudioColor>
) : Function0<Unit> {
    override fun invoke() {
        studioLambda177(this.transport, this.state, this.nameState, this.colorState)
    }
    companion object {
        fun create(
            transport: StudioTransport,
            state: MutableState<StudioPlaybackState?>,
            nameState: MutableState<String>,
            colorState: MutableState<StudioColor>,
        ): StudioScreenKtLambda177 = StudioScreenKtLambda177(transport, state, nameState, colorState)
    }
}
