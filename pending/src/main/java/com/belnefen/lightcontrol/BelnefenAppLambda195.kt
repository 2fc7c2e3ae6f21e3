/*
 * Stores one Compose state in a no-argument callback whose call forwards it to run195 and returns
 * the value it gets back.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

/** Bound lambda forwarding its captured state. */
class BelnefenAppLambda195(
  val state: MutableState<*>,
) : () -> Any? {
  override fun invoke(): Any? =
    BelnefenAppLambdas.run195(state)

  companion object {
    @JvmStatic
    fun create(state: MutableState<*>): BelnefenAppLambda195 = BelnefenAppLambda195(
      state,
    )
  }
}
