/*
 * Captures one Compose state for a no-argument callback, which forwards it to run190 and hands
 * back whatever run190 returns.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

/** Bound lambda forwarding its captured state. */
class BelnefenAppLambda190(
  val state: MutableState<*>,
) : () -> Any? {
  override fun invoke(): Any? =
    BelnefenAppLambdas.run190(state)

  companion object {
    @JvmStatic
    fun create(state: MutableState<*>): BelnefenAppLambda190 = BelnefenAppLambda190(
      state,
    )
  }
}
