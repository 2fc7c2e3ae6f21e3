/*
 * Holds a Boolean state, a state for an optional pair of a String and a ByteArray, and a
 * SampleTarget state. Each time the no-argument callback is invoked, it forwards these three to
 * lambda185 in that order.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableState

/**
 * 把捕获的状态转交给 StudioScreen 中对应处理函数的回调。
 */
class StudioScreenLambda185(
  @JvmField val firstState: MutableState<Boolean>,
  @JvmField val secondState: MutableState<Pair<String, ByteArray>?>,
  @JvmField val thirdState: MutableState<SampleTarget?>
) : Function0<Unit> {
  override fun invoke() {
    lambda185(firstState, secondState, thirdState)
  }

  companion object {
    @JvmStatic
    fun create(
      firstState: MutableState<Boolean>,
      secondState: MutableState<Pair<String, ByteArray>?>,
      thirdState: MutableState<SampleTarget?>
    ): StudioScreenLambda185 = StudioScreenLambda185(firstState, secondState, thirdState)
  }
}
