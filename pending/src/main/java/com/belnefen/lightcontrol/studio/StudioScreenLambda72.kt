/*
 * Captures ten values and forwards them all to lambda72 whenever the no-argument callback runs.
 * They include a work state, a transport, an animation list state, a nullable animation state, a
 * store, two activity-result launchers that take a String and yield a nullable Uri, and a scope.
 */
package com.belnefen.lightcontrol.studio

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * 把捕获的状态转交给 StudioScreen 中对应处理函数的回调。
 */
class StudioScreenLambda72(
  @JvmField val workState: StudioWorkState,
  @JvmField val transport: StudioTransport,
  @JvmField val firstState: MutableState<List<StudioAnimation>>,
  @JvmField val secondState: MutableState<StudioAnimation?>,
  @JvmField val thirdState: MutableState<String?>,
  @JvmField val store: StudioStore,
  @JvmField val firstLauncher: ManagedActivityResultLauncher<String, Uri?>,
  @JvmField val secondLauncher: ManagedActivityResultLauncher<String, Uri?>,
  @JvmField val scope: CoroutineScope,
  @JvmField val fourthState: MutableState<Boolean>
) : Function0<Unit> {
  /**
   * firstLauncher and secondLauncher share one type, so only their position decides which lambda72
   * parameter each fills. Swapping them would compile and route each launch through the other
   * launcher.
   */
  override fun invoke() {
    lambda72(workState, transport, firstState, secondState, thirdState, store, firstLauncher,
        secondLauncher, scope, fourthState)
  }

  companion object {
    @JvmStatic
    fun create(
      workState: StudioWorkState,
      transport: StudioTransport,
      firstState: MutableState<List<StudioAnimation>>,
      secondState: MutableState<StudioAnimation?>,
      thirdState: MutableState<String?>,
      store: StudioStore,
      firstLauncher: ManagedActivityResultLauncher<String, Uri?>,
      secondLauncher: ManagedActivityResultLauncher<String, Uri?>,
      scope: CoroutineScope,
      fourthState: MutableState<Boolean>
    ): StudioScreenLambda72 = StudioScreenLambda72(workState, transport, firstState, secondState,
        thirdState, store, firstLauncher, secondLauncher, scope, fourthState)
  }
}
