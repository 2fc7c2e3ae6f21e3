/*
 * Holds a state holder for a nullable pair of Offset and Float, and runs lambda33 with it each
 * time it is invoked.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

class BelnefenAppLambda33(
    val `state`: MutableState<Pair<Offset, Float>?>,
) : Function0<Unit> {
  public override fun invoke(): Unit = lambda33(state)

  public companion object {
    @JvmStatic
    public fun create(`state`: MutableState<Pair<Offset, Float>?>): BelnefenAppLambda33 =
        BelnefenAppLambda33(state)
  }
}
