/*
 * No-argument callback over a Boolean MutableState; each invoke passes the holder itself, not its
 * current value, to studioScreenLambda147.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableState

class StudioScreenLambda147(
    val flagState: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
      studioScreenLambda147(flagState)
    }
    companion object {
        @JvmStatic
        fun create(flagState: MutableState<Boolean>): StudioScreenLambda147 = StudioScreenLambda147(flagState)
    }
}
