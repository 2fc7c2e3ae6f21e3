/*
 * Captures a store, an animation list state, an int state, a nullable animation state, a String
 * state, two Boolean states, a work state, a transport and a scope. It passes all ten to lambda74
 * when the no-argument callback runs and reads nothing itself.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * 把捕获的状态转交给 StudioScreen 中对应处理函数的回调。
 */
class StudioScreenLambda74(
  @JvmField val store: StudioStore,
  @JvmField val firstState: MutableState<List<StudioAnimation>>,
  @JvmField val intState: MutableIntState,
  @JvmField val secondState: MutableState<StudioAnimation?>,
  @JvmField val thirdState: MutableState<String?>,
  @JvmField val fourthState: MutableState<Boolean>,
  @JvmField val workState: StudioWorkState,
  @JvmField val transport: StudioTransport,
  @JvmField val scope: CoroutineScope,
  @JvmField val fifthState: MutableState<Boolean>
) : Function0<Unit> {
  /**
   * fourthState and fifthState are both MutableState<Boolean>, and the work state, transport and
   * scope sit between them. Each must stay at its own position to reach the right lambda74
   * parameter.
   */
  override fun invoke() {
    lambda74(store, firstState, intState, secondState, thirdState, fourthState, workState, transport,
        scope, fifthState)
  }

  companion object {
    @JvmStatic
    fun create(
      store: StudioStore,
      firstState: MutableState<List<StudioAnimation>>,
      intState: MutableIntState,
      secondState: MutableState<StudioAnimation?>,
      thirdState: MutableState<String?>,
      fourthState: MutableState<Boolean>,
      workState: StudioWorkState,
      transport: StudioTransport,
      scope: CoroutineScope,
      fifthState: MutableState<Boolean>
    ): StudioScreenLambda74 = StudioScreenLambda74(store, firstState, intState, secondState,
        thirdState, fourthState, workState, transport, scope, fifthState)
  }
}
