/*
 * No-argument callback that captures a MutableState wrapping a StudioWorkState, rather than the
 * work state itself, and passes that holder to studioScreenLambda158.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableState

class StudioScreenLambda158(
    val workStateHolder: MutableState<StudioWorkState>
) : Function0<Unit> {
    override fun invoke() {
      studioScreenLambda158(workStateHolder)
    }
    companion object {
        @JvmStatic
        fun create(workStateHolder: MutableState<StudioWorkState>): StudioScreenLambda158 =
            StudioScreenLambda158(workStateHolder)
    }
}
