package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableState
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

suspend fun importLibrarySample(
    audioTransactions: StudioAudioTransactions,
    sample: StudioSample,
    sampleLibrary: StudioSamples,
    importFailure: MutableState<String?>,
    preparedMusic: MutableState<StudioPreparedMusic?>,
    showSamples: MutableState<Boolean>
) {
    // Runs interruptibly on IO, so cancelling the caller interrupts preparation. On failure or
    // cancellation, none of the three state updates below happen.
    val imported = runInterruptible(Dispatchers.IO) {
        val requestID = UUID.randomUUID().toString()
        audioTransactions.prepare(
            requestID = requestID,
            originalName = sample.title,
            song = sample.song(),
            loadForAnalysis = { target -> sampleLibrary.materialize(sample, target) },
            pcmDuration = StudioAudio::duration
        )
    }
    importFailure.value = null
    preparedMusic.value = imported
    showSamples.value = false
}
