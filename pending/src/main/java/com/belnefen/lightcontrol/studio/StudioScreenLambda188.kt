/*
 * Captures seventeen values, among them a store, a transport, an edit revision, a history, a work
 * state, a scope and many Compose states, and turns them into a callback that takes one
 * StudioProgram. Each invoke passes the captured values in declaration order, then the program, to
 * lambda188. The class has no logic of its own and never modifies its fields.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * 把捕获的状态转交给 StudioScreen 中对应处理函数的回调。
 */
class StudioScreenLambda188(
  @JvmField val store: StudioStore,
  @JvmField val transport: StudioTransport,
  @JvmField val firstState: MutableState<String?>,
  @JvmField val firstIntState: MutableIntState,
  @JvmField val secondState: MutableState<Boolean>,
  @JvmField val thirdState: MutableState<Boolean>,
  @JvmField val revision: StudioEditRevision,
  @JvmField val workState: StudioWorkState,
  @JvmField val history: StudioHistory,
  @JvmField val secondIntState: MutableIntState,
  @JvmField val fourthState: MutableState<List<ChannelProgram>>,
  @JvmField val fifthState: MutableState<Int>,
  @JvmField val sixthState: MutableState<Boolean>,
  @JvmField val thirdIntState: MutableIntState,
  @JvmField val seventhState: MutableState<List<ProgramCell>>,
  @JvmField val eighthState: MutableState<Boolean>,
  @JvmField val scope: CoroutineScope
) : Function1<StudioProgram, Unit> {
  /**
   * Positional forwarding is fragile here: the compiler treats the four MutableState<Boolean>
   * fields as interchangeable, and likewise the three MutableIntState fields. Any reordering
   * therefore has to be mirrored in lambda188's parameter list.
   */
  override fun invoke(program: StudioProgram) {
    lambda188(store, transport, firstState, firstIntState, secondState, thirdState, revision,
        workState, history, secondIntState, fourthState, fifthState, sixthState, thirdIntState,
        seventhState, eighthState, scope, program)
  }

  companion object {
    /**
     * Static factory that takes the same seventeen arguments as the constructor, in the same
     * order, and returns a new holder.
     */
    @JvmStatic
    fun create(
      store: StudioStore,
      transport: StudioTransport,
      firstState: MutableState<String?>,
      firstIntState: MutableIntState,
      secondState: MutableState<Boolean>,
      thirdState: MutableState<Boolean>,
      revision: StudioEditRevision,
      workState: StudioWorkState,
      history: StudioHistory,
      secondIntState: MutableIntState,
      fourthState: MutableState<List<ChannelProgram>>,
      fifthState: MutableState<Int>,
      sixthState: MutableState<Boolean>,
      thirdIntState: MutableIntState,
      seventhState: MutableState<List<ProgramCell>>,
      eighthState: MutableState<Boolean>,
      scope: CoroutineScope
    ): StudioScreenLambda188 = StudioScreenLambda188(store, transport, firstState, firstIntState,
        secondState, thirdState, revision, workState, history, secondIntState, fourthState,
        fifthState, sixthState, thirdIntState, seventhState, eighthState, scope)
  }
}
