/*
 * Turns two Compose states into a no-argument callback that passes them, in declared order, to
 * run178 and returns its value unchanged.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

/** Bound lambda forwarding its captured values. */
class BelnefenAppLambda178(
  val first: MutableState<*>,
  val second: MutableState<*>,
) : () -> Any? {
  override fun invoke(): Any? =
    BelnefenAppLambdas.run178(first, second)

  companion object {
    @JvmStatic
    fun create(first: MutableState<*>, second: MutableState<*>): BelnefenAppLambda178 = BelnefenAppLambda178(
      first,
      second,
    )
  }
}
