/*
 * No-argument callback holding one StudioWorkState and passing it to studioScreenLambda145 on
 * every invoke.
 */
package com.belnefen.lightcontrol.studio

class StudioScreenLambda145(
    val workState: StudioWorkState
) : Function0<Unit> {
    override fun invoke() {
      studioScreenLambda145(workState)
    }
    companion object {
        @JvmStatic
        fun create(workState: StudioWorkState): StudioScreenLambda145 = StudioScreenLambda145(workState)
    }
}
