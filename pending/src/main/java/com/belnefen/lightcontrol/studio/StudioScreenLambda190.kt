/*
 * Captures nine values: a store, a File list state, a nullable File state, an int state, a String
 * state, a Boolean state, a work state, a transport and a scope. It serves as a callback that
 * takes one File, and every call forwards the nine values and then that file to lambda190.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * 把捕获的状态转交给 StudioScreen 中对应处理函数的回调。
 */
class StudioScreenLambda190(
  @JvmField val store: StudioStore,
  @JvmField val firstState: MutableState<List<File>>,
  @JvmField val secondState: MutableState<File?>,
  @JvmField val intState: MutableIntState,
  @JvmField val thirdState: MutableState<String?>,
  @JvmField val fourthState: MutableState<Boolean>,
  @JvmField val workState: StudioWorkState,
  @JvmField val transport: StudioTransport,
  @JvmField val scope: CoroutineScope
) : Function1<File, Unit> {
  override fun invoke(file: File) {
    lambda190(store, firstState, secondState, intState, thirdState, fourthState, workState, transport,
        scope, file)
  }

  companion object {
    @JvmStatic
    fun create(
      store: StudioStore,
      firstState: MutableState<List<File>>,
      secondState: MutableState<File?>,
      intState: MutableIntState,
      thirdState: MutableState<String?>,
      fourthState: MutableState<Boolean>,
      workState: StudioWorkState,
      transport: StudioTransport,
      scope: CoroutineScope
    ): StudioScreenLambda190 = StudioScreenLambda190(store, firstState, secondState, intState,
        thirdState, fourthState, workState, transport, scope)
  }
}
