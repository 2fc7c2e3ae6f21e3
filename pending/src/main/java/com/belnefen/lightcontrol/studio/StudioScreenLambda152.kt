/*
 * No-argument callback holding a StudioWorkState and a nullable-String state holder, forwarded in
 * that order to studioScreenLambda152 on every invoke.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableState

class StudioScreenLambda152(
    val workState: StudioWorkState,
    val textState: MutableState<String?>
) : Function0<Unit> {
    override fun invoke() {
      studioScreenLambda152(workState, textState)
    }
    companion object {
        @JvmStatic
        fun create(workState: StudioWorkState, textState: MutableState<String?>): StudioScreenLambda152 =
            StudioScreenLambda152(workState, textState)
    }
}
