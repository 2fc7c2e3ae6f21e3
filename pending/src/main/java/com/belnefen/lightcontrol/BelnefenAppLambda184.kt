/*
 * Captures a Context and exposes it as a no-argument callback that passes it to run184 and returns
 * the outcome.
 */
package com.belnefen.lightcontrol

import android.content.Context

/** Bound lambda forwarding its captured context. */
class BelnefenAppLambda184(
  val context: Context,
) : () -> Any? {
  override fun invoke(): Any? =
    BelnefenAppLambdas.run184(context)

  companion object {
    @JvmStatic
    fun create(context: Context): BelnefenAppLambda184 = BelnefenAppLambda184(
      context,
    )
  }
}
