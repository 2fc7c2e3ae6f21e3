/*
 * Holds one Compose state as a parameterless function; each call passes the state to run189 and
 * returns its result.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

/** Bound lambda forwarding its captured state. */
class BelnefenAppLambda189(
  val state: MutableState<*>,
) : () -> Any? {
  override fun invoke(): Any? =
    BelnefenAppLambdas.run189(state)

  companion object {
    @JvmStatic
    fun create(state: MutableState<*>): BelnefenAppLambda189 = BelnefenAppLambda189(
      state,
    )
  }
}
