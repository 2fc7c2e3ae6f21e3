/*
 * Builds a callback that accepts one function of unknown argument and result types and forwards
 * it, after fourteen captured screen values, to studioScreenLambda157. The captured values include
 * index, two clip holders, music, busy, message and an Int state, plus work state, transport, edit
 * revision, range, history, coroutine scope and store.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class StudioScreenLambda157(
    val indexState: MutableState<Int?>,
    val clipState: MutableState<StudioClip?>,
    val otherClipState: MutableState<StudioClip?>,
    val workState: StudioWorkState,
    val transport: StudioTransport,
    val revision: StudioEditRevision,
    val musicState: MutableState<StudioPreparedMusic?>,
    val busyState: MutableState<Boolean>,
    val range: StudioRange,
    val history: StudioHistory,
    val intState: MutableIntState,
    val messageState: MutableState<String>,
    val scope: CoroutineScope,
    val store: StudioStore
) : Function1<Function1<*, *>, Unit> {
    /**
     * The callback is star-projected, so nothing here can call it with a typed argument; it is
     * passed through untouched.
     */
    override fun invoke(callback: Function1<*, *>) {
      studioScreenLambda157(indexState, clipState, otherClipState, workState, transport, revision, musicState,
          busyState, range, history, intState, messageState, scope, store, callback)
    }
    companion object {
        /**
         * clipState and otherClipState share one type, so swapping them compiles; keep their order
         * aligned with the constructor.
         */
        @JvmStatic
        fun create(
            indexState: MutableState<Int?>,
            clipState: MutableState<StudioClip?>,
            otherClipState: MutableState<StudioClip?>,
            workState: StudioWorkState,
            transport: StudioTransport,
            revision: StudioEditRevision,
            musicState: MutableState<StudioPreparedMusic?>,
            busyState: MutableState<Boolean>,
            range: StudioRange,
            history: StudioHistory,
            intState: MutableIntState,
            messageState: MutableState<String>,
            scope: CoroutineScope,
            store: StudioStore
        ): StudioScreenLambda157 = StudioScreenLambda157(indexState, clipState, otherClipState, workState, transport,
            revision, musicState, busyState, range, history, intState, messageState, scope, store)
    }
}
