/*
 * Turns clearState on one captured state holder into a no-argument action; every invoke targets
 * the same holder.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableState

/** `StudioScreen` 中 lambda 的函数对象。 */
internal class StudioScreenLambda85(
    val state: MutableState<*>,
) : Function0<Unit> {
    override fun invoke() = clearState(state)

    companion object {
        fun create(state: MutableState<*>): StudioScreenLambda85 = StudioScreenLambda85(state)
    }
}
