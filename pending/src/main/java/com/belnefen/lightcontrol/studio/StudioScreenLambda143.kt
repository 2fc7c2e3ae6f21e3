/*
 * No-argument callback holding one StudioWorkState and passing it to studioScreenLambda143 on
 * every invoke.
 */
package com.belnefen.lightcontrol.studio

class StudioScreenLambda143(
    val workState: StudioWorkState
) : Function0<Unit> {
    override fun invoke() {
      studioScreenLambda143(workState)
    }
    companion object {
        @JvmStatic
        fun create(workState: StudioWorkState): StudioScreenLambda143 = StudioScreenLambda143(workState)
    }
}
