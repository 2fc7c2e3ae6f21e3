/*
 * Stores one Boolean state and forwards it to lambda194 whenever the no-argument callback is
 * invoked. The holder itself never reads or writes it.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableState

/**
 * 把捕获的状态转交给 StudioScreen 中对应处理函数的回调。
 */
class StudioScreenLambda194(
  @JvmField val state: MutableState<Boolean>
) : Function0<Unit> {
  override fun invoke() {
    lambda194(state)
  }

  companion object {
    @JvmStatic
    fun create(state: MutableState<Boolean>): StudioScreenLambda194 =
        StudioScreenLambda194(state)
  }
}
