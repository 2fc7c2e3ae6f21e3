/*
 * Bundles work state, audio transactions, prepared music, transport, a coroutine scope, a store
 * and three UI state holders into a no-argument callback. invoke forwards all nine, in constructor
 * order, to studioScreenLambda150. Because namesState, busyState and messageState are holders
 * rather than values, that function sees their contents as they are when the callback runs.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class StudioScreenLambda150(
    val workState: StudioWorkState,
    val transactions: StudioAudioTransactions,
    val music: StudioPreparedMusic,
    val namesState: MutableState<List<String>?>,
    val busyState: MutableState<Boolean>,
    val transport: StudioTransport,
    val scope: CoroutineScope,
    val store: StudioStore,
    val messageState: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
      studioScreenLambda150(workState, transactions, music, namesState, busyState, transport, scope, store,
          messageState)
    }
    companion object {
        /**
         * Parameters mirror the constructor one for one; the three MutableState parameters differ
         * in type argument, so the compiler catches a mix-up among them.
         */
        @JvmStatic
        fun create(
            workState: StudioWorkState,
            transactions: StudioAudioTransactions,
            music: StudioPreparedMusic,
            namesState: MutableState<List<String>?>,
            busyState: MutableState<Boolean>,
            transport: StudioTransport,
            scope: CoroutineScope,
            store: StudioStore,
            messageState: MutableState<String>
        ): StudioScreenLambda150 = StudioScreenLambda150(workState, transactions, music, namesState, busyState,
            transport, scope, store, messageState)
    }
}
