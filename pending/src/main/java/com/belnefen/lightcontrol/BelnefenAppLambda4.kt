/*
 * Captures a nullable LaunchCheckResponse state holder and hands it to lambda4 whenever the
 * callback runs.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

class BelnefenAppLambda4(
    val `state`: MutableState<LaunchCheckResponse?>,
) : Function0<Unit> {
  public override fun invoke(): Unit = lambda4(state)

  public companion object {
    @JvmStatic
    public fun create(`state`: MutableState<LaunchCheckResponse?>): BelnefenAppLambda4 =
        BelnefenAppLambda4(state)
  }
}
