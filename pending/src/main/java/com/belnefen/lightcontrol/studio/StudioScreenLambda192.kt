/*
 * Captures a Boolean state and an Int state as a no-argument callback that passes both to
 * lambda192, Boolean first. The states are held by reference, so the callee sees their live
 * values.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableState

/**
 * 把捕获的状态转交给 StudioScreen 中对应处理函数的回调。
 */
class StudioScreenLambda192(
  @JvmField val firstState: MutableState<Boolean>,
  @JvmField val secondState: MutableState<Int>
) : Function0<Unit> {
  override fun invoke() {
    lambda192(firstState, secondState)
  }

  companion object {
    @JvmStatic
    fun create(firstState: MutableState<Boolean>, secondState: MutableState<Int>):
        StudioScreenLambda192 = StudioScreenLambda192(firstState, secondState)
  }
}
