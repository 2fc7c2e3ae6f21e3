/*
 * Wraps an auth repository, a Boolean state holder, an account repository and an Android Handler
 * into a no-argument Function0<Unit>. Its invoke runs lambda208 with those four values, and the
 * companion's create builds the same object.
 */
package com.belnefen.lightcontrol

import android.os.Handler
import androidx.compose.runtime.MutableState
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.account.AccountRepository

class BelnefenAppLambda208(
    val `repository`: DefaultAuthRepository,
    val `state`: MutableState<Boolean>,
    val `accountRepository`: AccountRepository,
    val `handler`: Handler,
) : Function0<Unit> {
  /**
   * Passes the Boolean holder itself, not its current value, so lambda208 reads whatever value the
   * holder has at the moment it runs.
   */
  public override fun invoke(): Unit = lambda208(repository, state, accountRepository, handler)

  public companion object {
    // @JvmStatic lets Java callers write BelnefenAppLambda208.create(...) without going through
    // Companion.
    @JvmStatic
    public fun create(
      `repository`: DefaultAuthRepository,
      `state`: MutableState<Boolean>,
      `accountRepository`: AccountRepository,
      `handler`: Handler,
    ): BelnefenAppLambda208 =
        BelnefenAppLambda208(repository, state, accountRepository, handler)
  }
}
