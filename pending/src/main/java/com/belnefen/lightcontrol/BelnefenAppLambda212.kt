/*
 * Bundles an auth repository, a Boolean state holder, an account repository and a Handler into a
 * Function0<Unit> that runs lambda212 on each invoke; create is the static factory for it.
 */
package com.belnefen.lightcontrol

import android.os.Handler
import androidx.compose.runtime.MutableState
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.account.AccountRepository

class BelnefenAppLambda212(
    val `repository`: DefaultAuthRepository,
    val `state`: MutableState<Boolean>,
    val `accountRepository`: AccountRepository,
    val `handler`: Handler,
) : Function0<Unit> {
  /**
   * Has the same fields and order as BelnefenAppLambda208, but forwards to lambda212, not
   * lambda208.
   */
  public override fun invoke(): Unit = lambda212(repository, state, accountRepository, handler)

  /**
   * This is not a data class, so two instances that create builds from the same four values are
   * still unequal, because equality is by identity.
   */
  public companion object {
    @JvmStatic
    public fun create(
      `repository`: DefaultAuthRepository,
      `state`: MutableState<Boolean>,
      `accountRepository`: AccountRepository,
      `handler`: Handler,
    ): BelnefenAppLambda212 =
        BelnefenAppLambda212(repository, state, accountRepository, handler)
  }
}
