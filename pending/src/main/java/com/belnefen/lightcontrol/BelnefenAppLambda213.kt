/*
 * Stores a String and three Boolean state holders and calls lambda213 with them when it is invoked
 * as a no-argument callback.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

class BelnefenAppLambda213(
    val `it`: String,
    val `state`: MutableState<Boolean>,
    val `state2`: MutableState<Boolean>,
    val `state3`: MutableState<Boolean>,
) : Function0<Unit> {
  /**
   * The three Boolean holders share one type, so a swap among them here still compiles.
   */
  public override fun invoke(): Unit = lambda213(it, state, state2, state3)

  public companion object {
    @JvmStatic
    public fun create(
      `it`: String,
      `state`: MutableState<Boolean>,
      `state2`: MutableState<Boolean>,
      `state3`: MutableState<Boolean>,
    ): BelnefenAppLambda213 =
        BelnefenAppLambda213(it, state, state2, state3)
  }
}
