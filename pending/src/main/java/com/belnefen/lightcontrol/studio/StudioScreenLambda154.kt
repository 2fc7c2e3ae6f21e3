/*
 * No-argument callback holding one StudioWorkState and passing it to studioScreenLambda154 on
 * every invoke.
 */
package com.belnefen.lightcontrol.studio

class StudioScreenLambda154(
    val workState: StudioWorkState
) : Function0<Unit> {
    override fun invoke() {
      studioScreenLambda154(workState)
    }
    companion object {
        @JvmStatic
        fun create(workState: StudioWorkState): StudioScreenLambda154 = StudioScreenLambda154(workState)
    }
}
