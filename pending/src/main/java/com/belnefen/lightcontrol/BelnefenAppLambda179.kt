/*
 * Captures one Compose state so that a no-argument callback can pass it to run179 and return
 * run179's result.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

/** Bound lambda forwarding its captured state. */
class BelnefenAppLambda179(
  val state: MutableState<*>,
) : () -> Any? {
  override fun invoke(): Any? =
    BelnefenAppLambdas.run179(state)

  companion object {
    @JvmStatic
    fun create(state: MutableState<*>): BelnefenAppLambda179 = BelnefenAppLambda179(
      state,
    )
  }
}
