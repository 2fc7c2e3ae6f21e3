/*
 * Packages nine values captured by the studio screen into a no-argument callback; invoke hands
 * them, in constructor order, to the top-level studioScreenLambda138 in this package. The
 * MutableState fields hold the state objects themselves, not their values, so that function works
 * with whatever they contain at call time.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class StudioScreenLambda138(
    val indexState: MutableState<Int?>,
    val clipState: MutableState<StudioClip?>,
    val samples: StudioSamples,
    val indicesState: MutableState<List<Int>>,
    val workState: StudioWorkState,
    val transport: StudioTransport,
    val scope: CoroutineScope,
    val store: StudioStore,
    val messageState: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
      studioScreenLambda138(indexState, clipState, samples, indicesState, workState, transport, scope, store,
          messageState)
    }
    companion object {
        @JvmStatic
        fun create(
            indexState: MutableState<Int?>,
            clipState: MutableState<StudioClip?>,
            samples: StudioSamples,
            indicesState: MutableState<List<Int>>,
            workState: StudioWorkState,
            transport: StudioTransport,
            scope: CoroutineScope,
            store: StudioStore,
            messageState: MutableState<String>
        ): StudioScreenLambda138 = StudioScreenLambda138(indexState, clipState, samples, indicesState, workState,
            transport, scope, store, messageState)
    }
}
