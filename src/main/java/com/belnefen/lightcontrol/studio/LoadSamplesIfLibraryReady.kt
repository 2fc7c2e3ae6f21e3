/*
 * Starts loading samples only when workState.libraryLoaded is true and initialPanel equals
 * "samples"; otherwise it does nothing.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal fun loadSamplesIfLibraryReady(
    workState: StudioWorkState,
    initialPanel: String,
    sampleError: MutableState<String?>,
    sampleLibrary: StudioSamples,
    sampleItems: MutableState<List<StudioSample>>,
    transport: StudioTransport,
    scope: CoroutineScope,
    store: StudioStore,
    statusMessage: MutableState<String>
) {
    // The panel check is an exact, case-sensitive string comparison against "samples".
    if (workState.libraryLoaded && initialPanel == "samples") {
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
