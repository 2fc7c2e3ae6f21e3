/*
 * Wraps a state whose value is a nullable ChannelProgram list in a callback that receives a File.
 * Each call passes that state, then the file, to lambda191.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableState
import java.io.File

/**
 * 把捕获的状态转交给 StudioScreen 中对应处理函数的回调。
 */
class StudioScreenLambda191(
  @JvmField val state: MutableState<List<ChannelProgram>?>
) : Function1<File, Unit> {
  override fun invoke(file: File) {
    lambda191(state, file)
  }

  companion object {
    @JvmStatic
    fun create(state: MutableState<List<ChannelProgram>?>): StudioScreenLambda191 =
        StudioScreenLambda191(state)
  }
}
