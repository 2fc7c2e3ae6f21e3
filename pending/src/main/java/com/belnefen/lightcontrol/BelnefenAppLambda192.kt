/*
 * Wraps a single Compose state so a no-argument callback can forward it to run192 and return the
 * resulting value.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

/** Bound lambda forwarding its captured state. */
class BelnefenAppLambda192(
  val state: MutableState<*>,
) : () -> Any? {
  override fun invoke(): Any? =
    BelnefenAppLambdas.run192(state)

  companion object {
    @JvmStatic
    fun create(state: MutableState<*>): BelnefenAppLambda192 = BelnefenAppLambda192(
      state,
    )
  }
}
