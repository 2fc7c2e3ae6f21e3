/*
 * Holds ten captured values, among them Compose states, an activity-result launcher, a context and
 * a coroutine scope, and acts as a two-Boolean callback. Each invoke hands all ten, then both
 * flags, to lambda180. The create factory builds the same holder as the constructor, and nothing
 * here reads or changes the values.
 */
package com.belnefen.lightcontrol.studio

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * 把捕获的状态转交给 StudioScreen 中对应处理函数的回调。
 */
class StudioScreenLambda180(
  @JvmField val transport: StudioTransport,
  @JvmField val firstState: MutableState<Boolean>,
  @JvmField val launcher: ManagedActivityResultLauncher<String, Uri?>,
  @JvmField val context: Context,
  @JvmField val store: StudioStore,
  @JvmField val keyService: StudioKeyService,
  @JvmField val secondState: MutableState<Int>,
  @JvmField val workState: StudioWorkState,
  @JvmField val scope: CoroutineScope,
  @JvmField val thirdState: MutableState<String?>
) : Function2<Boolean, Boolean, Unit> {
  /**
   * Arguments go by position: the captured fields come first in declaration order, then firstFlag
   * and secondFlag. Swapping the two flags at either end would still compile but would pass each
   * flag into the other's slot.
   */
  override fun invoke(firstFlag: Boolean, secondFlag: Boolean) {
    lambda180(transport, firstState, launcher, context, store, keyService, secondState, workState,
        scope, thirdState, firstFlag, secondFlag)
  }

  companion object {
    @JvmStatic
    fun create(
      transport: StudioTransport,
      firstState: MutableState<Boolean>,
      launcher: ManagedActivityResultLauncher<String, Uri?>,
      context: Context,
      store: StudioStore,
      keyService: StudioKeyService,
      secondState: MutableState<Int>,
      workState: StudioWorkState,
      scope: CoroutineScope,
      thirdState: MutableState<String?>
    ): StudioScreenLambda180 = StudioScreenLambda180(transport, firstState, launcher, context, store,
        keyService, secondState, workState, scope, thirdState)
  }
}
