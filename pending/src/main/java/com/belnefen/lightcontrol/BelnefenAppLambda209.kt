/*
 * Holds a Context, a Boolean and a String state holder, a support repository and a Handler. It
 * runs lambda209 with them each time the no-argument callback is invoked.
 */
package com.belnefen.lightcontrol

import android.content.Context
import android.os.Handler
import androidx.compose.runtime.MutableState
import com.belnefen.lightcontrol.data.support.SupportRepository

class BelnefenAppLambda209(
    val `context`: Context,
    val `state`: MutableState<Boolean>,
    val `repository`: SupportRepository,
    val `handler`: Handler,
    val `state2`: MutableState<String>,
) : Function0<Unit> {
  /**
   * The two state holders have different types, so swapping state and state2 here would fail to
   * compile.
   */
  public override fun invoke(): Unit =
      lambda209(context, state, repository, handler, state2)

  public companion object {
    @JvmStatic
    public fun create(
      `context`: Context,
      `state`: MutableState<Boolean>,
      `repository`: SupportRepository,
      `handler`: Handler,
      `state2`: MutableState<String>,
    ): BelnefenAppLambda209 =
        BelnefenAppLambda209(context, state, repository, handler, state2)
  }
}
