/*
 * Turns a single Compose state into a no-argument callback that calls run188 with it and returns
 * that call's value.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

/** Bound lambda forwarding its captured state. */
class BelnefenAppLambda188(
  val state: MutableState<*>,
) : () -> Any? {
  override fun invoke(): Any? =
    BelnefenAppLambdas.run188(state)

  companion object {
    @JvmStatic
    fun create(state: MutableState<*>): BelnefenAppLambda188 = BelnefenAppLambda188(
      state,
    )
  }
}
