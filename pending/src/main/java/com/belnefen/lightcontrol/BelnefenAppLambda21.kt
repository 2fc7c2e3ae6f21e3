/*
 * Adapts lambda21 to a one-argument Function1<IntSize, Unit>. The captured Density and Int state
 * stay fixed, and the IntSize comes from each call.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize

class BelnefenAppLambda21(
    val `density`: Density,
    val `state`: MutableState<Int>,
) : Function1<IntSize, Unit> {
  public override fun invoke(p1: IntSize): Unit = lambda21(density, state, p1)

  public companion object {
    @JvmStatic
    public fun create(`density`: Density, `state`: MutableState<Int>): BelnefenAppLambda21 =
        BelnefenAppLambda21(density, state)
  }
}
