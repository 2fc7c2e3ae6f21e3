/*
 * Builds a three-argument callback (two Ints and a String) over twenty captured studio-screen
 * values: sample, index, clip, names, body, bounds, flag and busy state holders, three
 * MutableIntState counters, prepared music, store, history, edit revision, transport, work state,
 * a Boolean result callback and a coroutine scope. invoke appends its own three arguments after
 * the twenty captured ones and passes everything to studioScreenLambda151. Nothing is computed
 * here; the class only fixes which objects that function receives.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class StudioScreenLambda151(
    val sampleState: MutableState<StudioSample?>,
    val music: StudioPreparedMusic,
    val onResult: Function1<Boolean, Unit>,
    val store: StudioStore,
    val indexState: MutableState<Int?>,
    val clipState: MutableState<StudioClip?>,
    val firstIntState: MutableIntState,
    val busyState: MutableState<Boolean>,
    val namesState: MutableState<List<String>?>,
    val revision: StudioEditRevision,
    val transport: StudioTransport,
    val workState: StudioWorkState,
    val history: StudioHistory,
    val secondIntState: MutableIntState,
    val clipHolderState: MutableState<Clip?>,
    val bodyState: MutableState<Body?>,
    val boundsState: MutableState<LayerBounds?>,
    val thirdIntState: MutableIntState,
    val flagState: MutableState<Boolean>,
    val scope: CoroutineScope
) : Function3<Int, Int, String, Unit> {
    override fun invoke(
        first: Int,
        second: Int,
        text: String
    ) {
      // firstIntState, secondIntState and thirdIntState share the type MutableIntState, so
      // swapping them still compiles; their positions here must match the parameter order of
      // studioScreenLambda151.
      studioScreenLambda151(sampleState, music, onResult, store, indexState, clipState, firstIntState, busyState,
          namesState, revision, transport, workState, history, secondIntState, clipHolderState, bodyState,
          boundsState, thirdIntState, flagState, scope, first, second, text)
    }
    companion object {
        /**
         * Takes the same twenty parameters in the same order as the constructor, and the same
         * positional rule for the three MutableIntState values applies.
         */
        @JvmStatic
        fun create(
            sampleState: MutableState<StudioSample?>,
            music: StudioPreparedMusic,
            onResult: Function1<Boolean, Unit>,
            store: StudioStore,
            indexState: MutableState<Int?>,
            clipState: MutableState<StudioClip?>,
            firstIntState: MutableIntState,
            busyState: MutableState<Boolean>,
            namesState: MutableState<List<String>?>,
            revision: StudioEditRevision,
            transport: StudioTransport,
            workState: StudioWorkState,
            history: StudioHistory,
            secondIntState: MutableIntState,
            clipHolderState: MutableState<Clip?>,
            bodyState: MutableState<Body?>,
            boundsState: MutableState<LayerBounds?>,
            thirdIntState: MutableIntState,
            flagState: MutableState<Boolean>,
            scope: CoroutineScope
        ): StudioScreenLambda151 = StudioScreenLambda151(sampleState, music, onResult, store, indexState, clipState,
            firstIntState, busyState, namesState, revision, transport, workState, history, secondIntState,
            clipHolderState, bodyState, boundsState, thirdIntState, flagState, scope)
    }
}
