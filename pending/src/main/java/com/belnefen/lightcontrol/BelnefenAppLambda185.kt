/*
 * Stores one Compose state behind a no-argument function; calling the function forwards it to
 * run185 and returns what comes back.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

/** Bound lambda forwarding its captured state. */
class BelnefenAppLambda185(
  val state: MutableState<*>,
) : () -> Any? {
  override fun invoke(): Any? =
    BelnefenAppLambdas.run185(state)

  companion object {
    @JvmStatic
    fun create(state: MutableState<*>): BelnefenAppLambda185 = BelnefenAppLambda185(
      state,
    )
  }
}
