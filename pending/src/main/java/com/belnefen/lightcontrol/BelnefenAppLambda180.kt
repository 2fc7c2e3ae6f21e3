/*
 * Captures a mutable state, a read-only derived state, a party realtime session, a light-follow
 * coordinator, three more mutable states and an int counter as one no-argument callback.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.belnefen.lightcontrol.data.party.PartyLightFollowCoordinator
import com.belnefen.lightcontrol.data.party.PartyRealtimeSession

/** Bound lambda forwarding its captured values. */
class BelnefenAppLambda180(
  val state: MutableState<*>,
  val derived: State<*>,
  val session: PartyRealtimeSession,
  val coordinator: PartyLightFollowCoordinator,
  val second: MutableState<*>,
  val third: MutableState<*>,
  val fourth: MutableState<*>,
  val counter: MutableIntState,
) : () -> Any? {
  /**
   * Forwards all eight references in constructor order to run180 and returns its result; derived
   * is held as a read-only State, unlike the MutableState fields beside it.
   */
  override fun invoke(): Any? =
    BelnefenAppLambdas.run180(state, derived, session, coordinator, second, third, fourth, counter)

  companion object {
    @JvmStatic
    fun create(
      state: MutableState<*>,
      derived: State<*>,
      session: PartyRealtimeSession,
      coordinator: PartyLightFollowCoordinator,
      second: MutableState<*>,
      third: MutableState<*>,
      fourth: MutableState<*>,
      counter: MutableIntState,
    ): BelnefenAppLambda180 = BelnefenAppLambda180(
      state,
      derived,
      session,
      coordinator,
      second,
      third,
      fourth,
      counter,
    )
  }
}
