/*
 * Holds the playback state holder and passes it to studioLambda169 on each parameterless call,
 * adding no input.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableState

class StudioScreenKtLambda169(
    val state: MutableState<StudioPlaybackState?>
) : Function0<Unit> {
    override fun invoke() {
        studioLambda169(this.state)
    }
    companion object {
        fun create(state: MutableState<StudioPlaybackState?>): StudioScreenKtLambda169 = StudioScreenKtLambda169(state)
    }
}
