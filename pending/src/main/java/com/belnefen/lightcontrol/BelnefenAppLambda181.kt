/*
 * Wraps a single Compose state in a no-argument callback whose call forwards it to run181 and
 * returns that result.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

/** Bound lambda forwarding its captured state. */
class BelnefenAppLambda181(
  val state: MutableState<*>,
) : () -> Any? {
  override fun invoke(): Any? =
    BelnefenAppLambdas.run181(state)

  companion object {
    @JvmStatic
    fun create(state: MutableState<*>): BelnefenAppLambda181 = BelnefenAppLambda181(
      state,
    )
  }
}
