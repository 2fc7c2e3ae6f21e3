/*
 * Bundles a Context and three Compose states into a string callback that hands them, with the
 * string, to handle176 and returns its result.
 */
package com.belnefen.lightcontrol

import android.content.Context
import androidx.compose.runtime.MutableState

/** Bound lambda forwarding its captured values and the given string. */
class BelnefenAppLambda176(
  val context: Context,
  val first: MutableState<*>,
  val second: MutableState<*>,
  val third: MutableState<*>,
) : (String) -> Any? {
  override fun invoke(value: String): Any? =
    BelnefenAppLambdas.handle176(context, first, second, third, value)

  companion object {
    // Static on the JVM, so Java code can call create without going through Companion.
    @JvmStatic
    fun create(
      context: Context,
      first: MutableState<*>,
      second: MutableState<*>,
      third: MutableState<*>,
    ): BelnefenAppLambda176 = BelnefenAppLambda176(
      context,
      first,
      second,
      third,
    )
  }
}
