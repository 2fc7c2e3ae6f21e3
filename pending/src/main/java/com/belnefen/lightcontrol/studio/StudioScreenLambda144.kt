/*
 * No-argument callback holding one StudioWorkState and passing it to studioScreenLambda144 on
 * every invoke.
 */
package com.belnefen.lightcontrol.studio

class StudioScreenLambda144(
    val workState: StudioWorkState
) : Function0<Unit> {
    override fun invoke() {
      studioScreenLambda144(workState)
    }
    companion object {
        @JvmStatic
        fun create(workState: StudioWorkState): StudioScreenLambda144 = StudioScreenLambda144(workState)
    }
}
