/*
 * Captures a Context and an integer state holder and forwards both to requestPermission on each
 * invoke. The holder is shared by reference, so any value the callee writes is seen by the screen
 * that created it.
 */
package com.belnefen.lightcontrol.studio

import android.content.Context
import androidx.compose.runtime.MutableIntState

/** `StudioScreen` 中 lambda 的函数对象。 */
internal class StudioScreenLambda93(
    val context: Context,
    val intState: MutableIntState,
) : Function0<Unit> {
    override fun invoke() = requestPermission(context, intState)

    companion object {
        fun create(context: Context, intState: MutableIntState): StudioScreenLambda93 =
            StudioScreenLambda93(context, intState)
    }
}
