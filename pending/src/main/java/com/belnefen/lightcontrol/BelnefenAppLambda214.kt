/*
 * Keeps two Boolean state holders and forwards both, in order, to lambda214 each time the callback
 * is invoked.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

class BelnefenAppLambda214(
    val `state`: MutableState<Boolean>,
    val `state2`: MutableState<Boolean>,
) : Function0<Unit> {
  public override fun invoke(): Unit = lambda214(state, state2)

  public companion object {
    @JvmStatic
    public fun create(`state`: MutableState<Boolean>, `state2`: MutableState<Boolean>):
        BelnefenAppLambda214 = BelnefenAppLambda214(state, state2)
  }
}
