/*
 * Captures a Context and a Boolean state holder and runs lambda211 with them whenever this
 * no-argument callback is invoked.
 */
package com.belnefen.lightcontrol

import android.content.Context
import androidx.compose.runtime.MutableState

class BelnefenAppLambda211(
    val `context`: Context,
    val `state`: MutableState<Boolean>,
) : Function0<Unit> {
  public override fun invoke(): Unit = lambda211(context, state)

  public companion object {
    @JvmStatic
    public fun create(`context`: Context, `state`: MutableState<Boolean>):
        BelnefenAppLambda211 = BelnefenAppLambda211(context, state)
  }
}
