/*
 * Turns a received StudioSample into a call on studioScreenLambda155. The class captures ten
 * screen values: audio transactions, samples, index, busy, text and names state, work state,
 * transport, scope and store. invoke passes them followed by the sample; the state holders go as
 * objects, so the call works on their current contents.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class StudioScreenLambda155(
    val transactions: StudioAudioTransactions,
    val samples: StudioSamples,
    val indexState: MutableState<Int?>,
    val busyState: MutableState<Boolean>,
    val textState: MutableState<String?>,
    val workState: StudioWorkState,
    val transport: StudioTransport,
    val scope: CoroutineScope,
    val store: StudioStore,
    val namesState: MutableState<List<String>?>
) : Function1<StudioSample, Unit> {
    /**
     * The received sample is always the last argument, after every captured value.
     */
    override fun invoke(sample: StudioSample) {
      studioScreenLambda155(transactions, samples, indexState, busyState, textState, workState, transport, scope,
          store, namesState, sample)
    }
    companion object {
        @JvmStatic
        fun create(
            transactions: StudioAudioTransactions,
            samples: StudioSamples,
            indexState: MutableState<Int?>,
            busyState: MutableState<Boolean>,
            textState: MutableState<String?>,
            workState: StudioWorkState,
            transport: StudioTransport,
            scope: CoroutineScope,
            store: StudioStore,
            namesState: MutableState<List<String>?>
        ): StudioScreenLambda155 = StudioScreenLambda155(transactions, samples, indexState, busyState, textState,
            workState, transport, scope, store, namesState)
    }
}
