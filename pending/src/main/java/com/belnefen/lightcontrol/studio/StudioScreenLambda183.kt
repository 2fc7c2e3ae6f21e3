/*
 * Captures ten values: a store, an animation list state, an int state, three further states, a
 * work state, a transport, a scope and a SampleTarget state. It forwards all ten unchanged to
 * lambda183 whenever the no-argument callback runs. The holder keeps the state objects themselves,
 * so lambda183 sees their current values at call time.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * 把捕获的状态转交给 StudioScreen 中对应处理函数的回调。
 */
class StudioScreenLambda183(
  @JvmField val store: StudioStore,
  @JvmField val firstState: MutableState<List<StudioAnimation>>,
  @JvmField val intState: MutableIntState,
  @JvmField val secondState: MutableState<String?>,
  @JvmField val thirdState: MutableState<String?>,
  @JvmField val fourthState: MutableState<Boolean>,
  @JvmField val workState: StudioWorkState,
  @JvmField val transport: StudioTransport,
  @JvmField val scope: CoroutineScope,
  @JvmField val fifthState: MutableState<SampleTarget?>
) : Function0<Unit> {
  /**
   * Order must match lambda183's parameters. secondState and thirdState share the type
   * MutableState<String?>, so swapping them would still compile.
   */
  override fun invoke() {
    lambda183(store, firstState, intState, secondState, thirdState, fourthState, workState, transport,
        scope, fifthState)
  }

  companion object {
    @JvmStatic
    fun create(
      store: StudioStore,
      firstState: MutableState<List<StudioAnimation>>,
      intState: MutableIntState,
      secondState: MutableState<String?>,
      thirdState: MutableState<String?>,
      fourthState: MutableState<Boolean>,
      workState: StudioWorkState,
      transport: StudioTransport,
      scope: CoroutineScope,
      fifthState: MutableState<SampleTarget?>
    ): StudioScreenLambda183 = StudioScreenLambda183(store, firstState, intState, secondState,
        thirdState, fourthState, workState, transport, scope, fifthState)
  }
}
