/*
 * Holds a single Boolean state and, on each invoke with no arguments, passes that same state
 * object to lambda193.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableState

/**
 * 把捕获的状态转交给 StudioScreen 中对应处理函数的回调。
 */
class StudioScreenLambda193(
  @JvmField val state: MutableState<Boolean>
) : Function0<Unit> {
  override fun invoke() {
    lambda193(state)
  }

  companion object {
    @JvmStatic
    fun create(state: MutableState<Boolean>): StudioScreenLambda193 =
        StudioScreenLambda193(state)
  }
}
