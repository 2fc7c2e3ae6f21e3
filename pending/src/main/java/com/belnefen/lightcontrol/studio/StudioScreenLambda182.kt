/*
 * Captures a nullable SampleTarget state and a Boolean state as a no-argument callback. Each call
 * forwards both to lambda182, in that order, as references rather than copies of their values.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableState

/**
 * 把捕获的状态转交给 StudioScreen 中对应处理函数的回调。
 */
class StudioScreenLambda182(
  @JvmField val firstState: MutableState<SampleTarget?>,
  @JvmField val secondState: MutableState<Boolean>
) : Function0<Unit> {
  override fun invoke() {
    lambda182(firstState, secondState)
  }

  companion object {
    @JvmStatic
    fun create(firstState: MutableState<SampleTarget?>, secondState: MutableState<Boolean>):
        StudioScreenLambda182 = StudioScreenLambda182(firstState, secondState)
  }
}
