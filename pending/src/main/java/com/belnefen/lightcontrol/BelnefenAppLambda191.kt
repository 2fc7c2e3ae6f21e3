/*
 * Binds two Compose states into a no-argument callback; calling it passes first, then second, to
 * run191 and returns that call's result.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

/** Bound lambda forwarding its captured values. */
class BelnefenAppLambda191(
  val first: MutableState<*>,
  val second: MutableState<*>,
) : () -> Any? {
  override fun invoke(): Any? =
    BelnefenAppLambdas.run191(first, second)

  companion object {
    @JvmStatic
    fun create(first: MutableState<*>, second: MutableState<*>): BelnefenAppLambda191 = BelnefenAppLambda191(
      first,
      second,
    )
  }
}
