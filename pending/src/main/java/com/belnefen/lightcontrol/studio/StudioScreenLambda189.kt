/*
 * Captures a StudioProgram list state and an Int state and acts as a one-argument callback. Each
 * call passes both states, then the given program, to lambda189.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableState

/**
 * 把捕获的状态转交给 StudioScreen 中对应处理函数的回调。
 */
class StudioScreenLambda189(
  @JvmField val firstState: MutableState<List<StudioProgram>>,
  @JvmField val secondState: MutableState<Int>
) : Function1<StudioProgram, Unit> {
  override fun invoke(program: StudioProgram) {
    lambda189(firstState, secondState, program)
  }

  companion object {
    @JvmStatic
    fun create(firstState: MutableState<List<StudioProgram>>, secondState: MutableState<Int>):
        StudioScreenLambda189 = StudioScreenLambda189(firstState, secondState)
  }
}
