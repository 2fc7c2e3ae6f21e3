/*
 * No-argument callback holding one StudioWorkState and passing it to studioScreenLambda141 on
 * every invoke.
 */
package com.belnefen.lightcontrol.studio

class StudioScreenLambda141(
    val workState: StudioWorkState
) : Function0<Unit> {
    override fun invoke() {
      studioScreenLambda141(workState)
    }
    companion object {
        @JvmStatic
        fun create(workState: StudioWorkState): StudioScreenLambda141 = StudioScreenLambda141(workState)
    }
}
