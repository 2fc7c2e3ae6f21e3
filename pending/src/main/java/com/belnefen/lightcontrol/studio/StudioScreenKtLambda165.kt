/*
 * Holds the playback state holder and passes it to studioLambda165, together with the Boolean
 * given at each call.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableState

class StudioScreenKtLambda165(
    val state: MutableState<StudioPlaybackState?>
) : Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        studioLambda165(this.state, p1)
    }
    companion object {
        fun create(state: MutableState<StudioPlaybackState?>): StudioScreenKtLambda165 = StudioScreenKtLambda165(state)
    }
}
