/*
 * Keeps one Compose state so a callback with no arguments can hand it to run182 and pass back its
 * return value.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

/** Bound lambda forwarding its captured state. */
class BelnefenAppLambda182(
  val state: MutableState<*>,
) : () -> Any? {
  override fun invoke(): Any? =
    BelnefenAppLambdas.run182(state)

  companion object {
    @JvmStatic
    fun create(state: MutableState<*>): BelnefenAppLambda182 = BelnefenAppLambda182(
      state,
    )
  }
}
