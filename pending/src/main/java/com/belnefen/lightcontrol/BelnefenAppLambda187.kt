/*
 * Gathers eleven captured values, namely six Compose states, two int states, the auth and party
 * repositories and a handler, into one no-argument callback for places that expect () -> Any?.
 */
package com.belnefen.lightcontrol

import android.os.Handler
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.party.PartyRepository

/** Bound lambda forwarding its captured values. */
class BelnefenAppLambda187(
  val state: MutableState<*>,
  val counter: MutableIntState,
  val repository: DefaultAuthRepository,
  val partyRepository: PartyRepository,
  val second: MutableState<*>,
  val third: MutableState<*>,
  val fourth: MutableIntState,
  val handler: Handler,
  val fifth: MutableState<*>,
  val sixth: MutableState<*>,
  val seventh: MutableState<*>,
) : () -> Any? {
  /**
   * Forwards the values to run187 in constructor order and returns its result; arguments are
   * positional, so swapping two fields of the same type, such as second and third, would still
   * compile yet hand run187 the wrong state.
   */
  override fun invoke(): Any? =
    BelnefenAppLambdas.run187(state, counter, repository, partyRepository, second, third, fourth, handler, fifth, sixth, seventh)

  companion object {
    @JvmStatic
    fun create(
      state: MutableState<*>,
      counter: MutableIntState,
      repository: DefaultAuthRepository,
      partyRepository: PartyRepository,
      second: MutableState<*>,
      third: MutableState<*>,
      fourth: MutableIntState,
      handler: Handler,
      fifth: MutableState<*>,
      sixth: MutableState<*>,
      seventh: MutableState<*>,
    ): BelnefenAppLambda187 = BelnefenAppLambda187(
      state,
      counter,
      repository,
      partyRepository,
      second,
      third,
      fourth,
      handler,
      fifth,
      sixth,
      seventh,
    )
  }
}
