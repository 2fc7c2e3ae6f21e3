/*
 * Holds the playback state holder and, on each parameterless call, passes it to studioLambda162
 * with no other input.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableState

class StudioScreenKtLambda162(
    val state: MutableState<StudioPlaybackState?>
) : Function0<Unit> {
    override fun invoke() {
        studioLambda162(this.state)
    }
    companion object {
        fun create(state: MutableState<StudioPlaybackState?>): StudioScreenKtLambda162 = StudioScreenKtLambda162(state)
    }
}
