/*
 * Copies a library sample into a new audio import on the IO dispatcher, then shows it as the
 * pending music and closes the samples panel.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableState
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

internal suspend fun importLibrarySample(
    audioTransactions: StudioAudioTransactions,
    sample: StudioSample,
    sampleLibrary: StudioSamples,
    importFailure: MutableState<String?>,
    preparedMusic: MutableState<StudioPreparedMusic?>,
    showSamples: MutableState<Boolean>
) {
    val imported = runInterruptible(Dispatchers.IO) {
        // Each call gets a fresh random request ID, so repeated imports of one sample never share
        // a request.
        val requestID = UUID.randomUUID().toString()
        audioTransactions.prepare(
            request = requestID,
            title = sample.title,
            song = sample.song(),
            copy = { target -> sampleLibrary.materialize(sample, target) },
            duration = StudioAudio::duration
        )
    }
    // These updates run only if prepare returns; if it throws, all three states keep their old
    // values.
    importFailure.value = null
    preparedMusic.value = imported
    showSamples.value = false
}
