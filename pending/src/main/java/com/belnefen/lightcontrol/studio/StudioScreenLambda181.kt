/*
 * Wraps one nullable SampleTarget state in a no-argument callback, and each invoke passes that
 * same state object to lambda181.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableState

/**
 * 把捕获的状态转交给 StudioScreen 中对应处理函数的回调。
 */
class StudioScreenLambda181(
  @JvmField val state: MutableState<SampleTarget?>
) : Function0<Unit> {
  override fun invoke() {
    lambda181(state)
  }

  companion object {
    @JvmStatic
    fun create(state: MutableState<SampleTarget?>): StudioScreenLambda181 =
        StudioScreenLambda181(state)
  }
}
