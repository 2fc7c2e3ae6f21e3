/*
 * Wraps loadSamples as a no-argument function object. It holds every argument loadSamples needs as
 * constructor fields, so it can be passed wherever a () -> Unit is expected.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class LoadSamplesAction(
    private val sampleError: MutableState<String?>,
    private val sampleLibrary: StudioSamples,
    private val sampleItems: MutableState<List<StudioSample>>,
    private val workState: StudioWorkState,
    private val transport: StudioTransport,
    private val scope: CoroutineScope,
    private val store: StudioStore,
    private val statusMessage: MutableState<String>
) : Function0<Unit> {
    /**
     * Each invocation calls loadSamples again with the same captured state objects.
     */
    override fun invoke() {
        loadSamples(
            sampleError,
            sampleLibrary,
            sampleItems,
            workState,
            transport,
            scope,
            store,
            statusMessage
        )
    }
}
