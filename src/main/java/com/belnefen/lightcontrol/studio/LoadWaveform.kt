/*
 * Reads the current program's local audio off the main thread, scales its RMS levels into a 0–1
 * waveform and hands the result to the transport. It does nothing when the program already has a
 * local waveform or analysis. It drops the result if the program changed during the read. Failures
 * other than cancellation are written to workState.waveformError, which is reset at the start.
 */
package com.belnefen.lightcontrol.studio

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

import org.json.JSONArray

private suspend fun loadWaveform(
    workState: StudioWorkState,
    transport: StudioTransport,
    store: StudioStore,
    editRevision: StudioEditRevision
) {
    workState.waveformError = null
    val basisProgram = transport.program ?: return
    if (
        basisProgram.hasLocalWaveform ||
        basisProgram.hasAnalysis
    ) return
    val audio = store.audio(basisProgram) ?: return
    // use closes the cache task even on failure or cancellation.
    StudioCacheControl.beginTask().use {
        try {
            // runInterruptible lets cancellation interrupt the blocking read.
            val waveform = runInterruptible(Dispatchers.IO) { StudioAudio.inspect(audio) }
            // After the read, a different id or audio file, or a waveform that is already present,
            // means the result is stale.
            val currentProgram = transport.program ?: return
            if (
                currentProgram.id != basisProgram.id ||
                currentProgram.audioFilename != basisProgram.audioFilename ||
                currentProgram.hasLocalWaveform
            ) return
            val waveformData = waveform.rms
            // Normalize RMS values against the loudest one
            val peak = (waveformData
                .maxOrNull() ?: 0.0)
                .coerceAtLeast(0.00001)
            val enriched = currentProgram.changed { program ->
                program.put(
                    "localWaveform",
                    JSONArray(waveformData.map { (it / peak).coerceIn(0.0, 1.0) })
                ).put("localAudioDurationMs", waveform.durationMs)
            }
            editRevision.advance()
            transport.update(enriched, false)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            workState.waveformError = (
                exception.message ?: "波形读取失败，节目仍可编辑。"
            )
        }
    }
}
