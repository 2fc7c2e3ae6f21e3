/*
 * Holds two Compose states as a no-argument function; invoking it calls run177 with first, then
 * second, and returns that call's result.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

/** Bound lambda forwarding its captured values. */
class BelnefenAppLambda177(
  val first: MutableState<*>,
  val second: MutableState<*>,
) : () -> Any? {
  override fun invoke(): Any? =
    BelnefenAppLambdas.run177(first, second)

  companion object {
    @JvmStatic
    fun create(first: MutableState<*>, second: MutableState<*>): BelnefenAppLambda177 = BelnefenAppLambda177(
      first,
      second,
    )
  }
}
