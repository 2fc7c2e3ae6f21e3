/*
 * Captures a transport and a Boolean state as a no-argument callback. On every call it passes the
 * transport first and the state second to lambda195.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableState

/**
 * 把捕获的状态转交给 StudioScreen 中对应处理函数的回调。
 */
class StudioScreenLambda195(
  @JvmField val transport: StudioTransport,
  @JvmField val state: MutableState<Boolean>
) : Function0<Unit> {
  override fun invoke() {
    lambda195(transport, state)
  }

  companion object {
    @JvmStatic
    fun create(transport: StudioTransport, state: MutableState<Boolean>):
        StudioScreenLambda195 = StudioScreenLambda195(transport, state)
  }
}
