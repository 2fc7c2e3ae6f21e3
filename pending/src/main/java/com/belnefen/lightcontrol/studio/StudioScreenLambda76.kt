/*
 * Adapts selectProgram to a one-argument callback by capturing one state holder and passing it
 * with each StudioProgram received.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableState

/** `StudioScreen` 中 lambda 的函数对象。 */
internal class StudioScreenLambda76(
    val state: MutableState<*>,
) : Function1<StudioProgram, Unit> {
    override fun invoke(it: StudioProgram) = selectProgram(state, it)

    companion object {
        fun create(state: MutableState<*>): StudioScreenLambda76 = StudioScreenLambda76(state)
    }
}
