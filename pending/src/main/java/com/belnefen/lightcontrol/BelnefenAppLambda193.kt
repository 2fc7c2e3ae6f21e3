/*
 * Keeps one Compose state behind a callback with no parameters that hands it to run193 and returns
 * run193's result.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

/** Bound lambda forwarding its captured state. */
class BelnefenAppLambda193(
  val state: MutableState<*>,
) : () -> Any? {
  override fun invoke(): Any? =
    BelnefenAppLambdas.run193(state)

  companion object {
    @JvmStatic
    fun create(state: MutableState<*>): BelnefenAppLambda193 = BelnefenAppLambda193(
      state,
    )
  }
}
