/*
 * Captures three Boolean states, a StudioSamples instance, a work state, a transport, a scope, a
 * store and a SampleTarget state. It forwards these nine values to lambda73 each time the
 * no-argument callback is invoked. The holder only stores references and does no work of its own.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * 把捕获的状态转交给 StudioScreen 中对应处理函数的回调。
 */
class StudioScreenLambda73(
  @JvmField val firstState: MutableState<Boolean>,
  @JvmField val secondState: MutableState<Boolean>,
  @JvmField val samples: StudioSamples,
  @JvmField val thirdState: MutableState<Boolean>,
  @JvmField val workState: StudioWorkState,
  @JvmField val transport: StudioTransport,
  @JvmField val scope: CoroutineScope,
  @JvmField val store: StudioStore,
  @JvmField val fourthState: MutableState<SampleTarget?>
) : Function0<Unit> {
  /**
   * The three Boolean states sit at the first, second and fourth positions. Keep this argument
   * order in step with lambda73's parameters.
   */
  override fun invoke() {
    lambda73(firstState, secondState, samples, thirdState, workState, transport, scope, store,
        fourthState)
  }

  companion object {
    @JvmStatic
    fun create(
      firstState: MutableState<Boolean>,
      secondState: MutableState<Boolean>,
      samples: StudioSamples,
      thirdState: MutableState<Boolean>,
      workState: StudioWorkState,
      transport: StudioTransport,
      scope: CoroutineScope,
      store: StudioStore,
      fourthState: MutableState<SampleTarget?>
    ): StudioScreenLambda73 = StudioScreenLambda73(firstState, secondState, samples, thirdState,
        workState, transport, scope, store, fourthState)
  }
}
