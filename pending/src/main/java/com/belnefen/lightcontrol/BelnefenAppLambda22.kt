/*
 * Wraps a nullable Offset state holder so that lambda22 can be run later as a no-argument
 * callback.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

class BelnefenAppLambda22(
    val `state`: MutableState<Offset?>,
) : Function0<Unit> {
  public override fun invoke(): Unit = lambda22(state)

  public companion object {
    @JvmStatic
    public fun create(`state`: MutableState<Offset?>): BelnefenAppLambda22 =
        BelnefenAppLambda22(state)
  }
}
