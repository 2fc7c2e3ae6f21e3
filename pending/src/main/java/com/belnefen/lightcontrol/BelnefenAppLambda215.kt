/*
 * Turns a Context and a Boolean state holder into a Function0<Unit>, so it can go wherever a () ->
 * Unit is expected.
 */
package com.belnefen.lightcontrol

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Same shape as BelnefenAppLambda211, but invoking it runs lambda215.
 */
class BelnefenAppLambda215(
    val `context`: Context,
    val `state`: MutableState<Boolean>,
) : Function0<Unit> {
  public override fun invoke(): Unit = lambda215(context, state)

  public companion object {
    @JvmStatic
    public fun create(`context`: Context, `state`: MutableState<Boolean>):
        BelnefenAppLambda215 = BelnefenAppLambda215(context, state)
  }
}
