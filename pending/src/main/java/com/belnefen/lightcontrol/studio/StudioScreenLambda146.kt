/*
 * No-argument callback over a Boolean MutableState; each invoke passes the holder itself, not its
 * current value, to studioScreenLambda146.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableState

class StudioScreenLambda146(
    val flagState: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
      studioScreenLambda146(flagState)
    }
    companion object {
        @JvmStatic
        fun create(flagState: MutableState<Boolean>): StudioScreenLambda146 = StudioScreenLambda146(flagState)
    }
}
