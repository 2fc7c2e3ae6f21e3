/*
 * Packages an auth repository, a set, two Compose states, an int counter, an account repository
 * and a handler as one function of a string, so the group can go where a (String) -> Any? callback
 * is expected.
 */
package com.belnefen.lightcontrol

import android.os.Handler
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.account.AccountRepository

/** Bound lambda forwarding its captured values and the given string. */
class BelnefenAppLambda175(
  val repository: DefaultAuthRepository,
  val set: Set<*>,
  val state: MutableState<*>,
  val counter: MutableIntState,
  val accountRepository: AccountRepository,
  val handler: Handler,
  val secondState: MutableState<*>,
) : (String) -> Any? {
  /**
   * Passes the captured values in constructor order, followed by the string, to handle175 and
   * returns whatever that call yields.
   */
  override fun invoke(value: String): Any? =
    BelnefenAppLambdas.handle175(repository, set, state, counter, accountRepository, handler, secondState, value)

  companion object {
    @JvmStatic
    fun create(
      repository: DefaultAuthRepository,
      set: Set<*>,
      state: MutableState<*>,
      counter: MutableIntState,
      accountRepository: AccountRepository,
      handler: Handler,
      secondState: MutableState<*>,
    ): BelnefenAppLambda175 = BelnefenAppLambda175(
      repository,
      set,
      state,
      counter,
      accountRepository,
      handler,
      secondState,
    )
  }
}
