/*
 * Builds a JSON analysis from per-frame RMS values on a 20 ms hop. json() normalises RMS into an
 * envelope, derives a novelty curve, optionally blends in spectral flux, then picks onsets and
 * passes the curve to StudioBeatTracking for tempo and beats. Downbeats are estimated last from
 * the assembled object.
 */
package com.belnefen.lightcontrol.studio

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

data class StudioAudioAnalysis(
    val durationMs: Int,
    val rms: List<Double>,
    val spectralFlux: List<Double>? = null,
    val chroma: List<Double>? = null,
) {
    fun json(): JSONObject {
        val peak = rms.maxOrNull() ?: 0.0
        // Empty or near-silent input throws IllegalArgumentException with this message.
        require(peak > 1.0e-5) { "没有检测到有效声音，请检查音源是否包含音乐。" }
        val sorted = rms.sorted()
        // This is the 95th-percentile frame: with 100 frames it is sorted[95].
        val reference = maxOf(1.0e-5, sorted[min(sorted.lastIndex, (sorted.size * 0.95).toInt())])
        // A frame at the reference maps to 1.0 and one at a quarter of it maps to 0.5.
        val envelope = rms.map { min(1.0, sqrt(max(0.0, it) / reference)) }
        val short = MutableList(envelope.size) { 0.0 }
        var rollingSum = 0.0
        // Novelty: rise above the rolling mean of the last 12 frames, blended with the frame-to-frame rise
        for (index in envelope.indices) {
            // rollingSum holds up to the previous 12 frames, so on frame 0 the baseline equals the
            // frame and only the rise term counts.
            val rollingCount = min(index, 12)
            val baseline = if (rollingCount > 0) rollingSum / rollingCount else envelope[index]
            short[index] = max(0.0, envelope[index] - baseline) * 0.35 +
                max(0.0, envelope[index] - if (index > 0) envelope[index - 1] else 0.0) * 0.65
            rollingSum += envelope[index]
            if (index >= 12) rollingSum -= envelope[index - 12]
        }
        // Flux is used only if it is nearly as long as the curve, finite, non-negative and not all
        // near zero.
        val realSpectralFlux = spectralFlux?.takeIf {
            it.size >= short.size - 2 && it.all { value -> value.isFinite() && value >= 0.0 } && (it.maxOrNull() ?: 0.0) > 1.0e-8
        }
        realSpectralFlux?.let { values ->
            val flux = values.sorted()
            val fluxReference = maxOf(1.0e-8, flux[((flux.size - 1) * 0.95).toInt()])
            for (index in short.indices) {
                // Flux is read one frame ahead, clamped to its last entry, capped at 3× its 95th
                // percentile, and weighted 80/20 against the energy curve.
                short[index] = min(3.0, values[min(index + 1, values.lastIndex)] / fluxReference) * 0.80 + short[index] * 0.20
            }
        }
        val baseline = short.average()
        val onsets = mutableListOf<Int>()
        for (index in 1 until short.lastIndex) {
            // A local maximum must exceed 0.065 and 1.65× the mean; the first and last frames are
            // never tested.
            if (short[index] > max(0.065, baseline * 1.65) && short[index] >= short[index - 1] && short[index] > short[index + 1]) {
                // Onsets are in ms, at least 180 ms apart; the -1000 default lets the first one
                // through.
                if (index * 20 - (onsets.lastOrNull() ?: -1_000) >= 180) onsets += index * 20
            }
        }
        val tracked = StudioBeatTracking.track(short, envelope, 20)
        val beatTimes = tracked.second.filter { it < durationMs }
        val beatAccents = beatTimes.map { time ->
            val index = time / 20
            val start = max(0, index - 3)
            val end = min(short.size, index + 4)
            // An accent is the curve's peak within ±3 frames of the beat, capped at 10.
            if (start < end) min(10.0, short.subList(start, end).maxOrNull() ?: 0.0) else 0.0
        }
        return JSONObject()
            .put("durationMs", durationMs)
            .put("hopMs", 20)
            .put("envelope", JSONArray(envelope))
            .put("onsetsMs", JSONArray(onsets.filter { it < durationMs }))
            .put("algorithm", if (realSpectralFlux == null) "energy-onset-v1" else "spectral-dp-beat-v2")
            .put("bpm", tracked.first)
            .put("beatsMs", JSONArray(beatTimes))
            .put("beatAccents", JSONArray(beatAccents))
            .put("lightEnvelope", JSONArray(SongLightDynamics.map(rms, 20)))
            .put("lightEnvelopeAlgorithm", "song-light-dynamics-v2")
            .also { analysis ->
                chroma?.let { chromaScales ->
                    analysis.put(
                        "musicFeatures",
                        JSONObject()
                            .put("hopMs", 100)
                            .put("chroma", JSONArray(chromaScales)),
                    )
                }
            }
            .also { it.put("downbeats", StudioDownbeats.estimate(it)) }
    }
}
