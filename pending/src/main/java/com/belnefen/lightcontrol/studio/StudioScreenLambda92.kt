/*
 * Turns hideOverlay on one captured state holder into a no-argument action; every invoke targets
 * the same holder.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableState

/** `StudioScreen` 中 lambda 的函数对象。 */
internal class StudioScreenLambda92(
    val state: MutableState<*>,
) : Function0<Unit> {
    override fun invoke() = hideOverlay(state)

    companion object {
        fun create(state: MutableState<*>): StudioScreenLambda92 = StudioScreenLambda92(state)
    }
}
