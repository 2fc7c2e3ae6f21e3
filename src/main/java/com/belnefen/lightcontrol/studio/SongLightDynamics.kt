/*
 * Turns a series of per-frame RMS levels into brightness values in [0, 1], one per input frame.
 * Each voiced frame mixes its loudness relative to the whole track's spread with its loudness
 * relative to a window of about one second, then fades it in just above a silence floor. Output is
 * built in frame order because a peak hold and attack/release smoothing carry displayed, peakValue
 * and holdRemaining from frame to frame; a silent frame outputs 0 and resets all three.
 */
package com.belnefen.lightcontrol.studio

import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

internal object SongLightDynamics {
    const val ALGORITHM = "song-light-dynamics-v2"

    fun map(rms: List<Double>, hopMs: Int): List<Double> {
        // Empty, negative or non-finite input, or a non-positive hop, yields all zeros of the same
        // length.
        if (rms.isEmpty() || hopMs <= 0 || rms.any { !it.isFinite() || it < 0.0 }) return List(rms.size) { 0.0 }
        val peak = rms.maxOrNull() ?: 0.0
        if (peak <= 0.0) return List(rms.size) { 0.0 }
        val sorted = rms.sorted()
        // The 98th-percentile level is the 0 dB reference; with 101 values it is sorted index 98.
        val strongDigital = max(1e-5, sorted[((sorted.size - 1) * 0.98).toInt()])
        // The floor sits 0.0002 times below the reference, about -74 dB, and never below 1e-5.
        val silenceFloor = max(1e-5, strongDigital * 0.0002)
        val voiced = rms.filter { it > silenceFloor }
        val loudnessDb = voiced.map { 20.0 * Math.log10(it / strongDigital) }.sorted()
        if (loudnessDb.isEmpty()) return List(rms.size) { 0.0 }
        // The 20th and 90th percentiles of voiced dB set the scale: -30 and -6 give center -18 and
        // range 12, and range is never below 10 dB.
        val floorRank = (loudnessDb.size - 1) * 0.20
        val ceilingRank = (loudnessDb.size - 1) * 0.90
        val floorDb = loudnessDb[floorRank.toInt()]
        val ceilingDb = loudnessDb[ceilingRank.toInt()]
        val center = (floorDb + ceilingDb) / 2.0
        val range = max(10.0, (ceilingDb - floorDb) / 2.0)
        // Silent frames are clamped to the floor so log10 never sees zero.
        val db = rms.map { 20.0 * Math.log10(max(silenceFloor, it) / strongDigital) }
        // prefix sums over voiced frames for windowed mean and variance
        val prefix = DoubleArray(rms.size + 1)
        val prefixSquares = DoubleArray(rms.size + 1)
        val voicedCounts = IntArray(rms.size + 1)
        rms.indices.forEach { index ->
            val active = rms[index] > silenceFloor
            prefix[index + 1] = prefix[index] + if (active) db[index] else 0.0
            prefixSquares[index + 1] = prefixSquares[index] + if (active) db[index] * db[index] else 0.0
            voicedCounts[index + 1] = voicedCounts[index] + if (active) 1 else 0
        }
        // Half-window in frames: a 10 ms hop gives 100, so up to 201 frames; only voiced frames
        // enter the sums.
        val half = maxOf(1, 1_000 / hopMs)
        // Time constants of 20 ms rising and 60 ms falling; at a 10 ms hop these give about 0.393
        // and 0.154 per frame.
        val attack = 1.0 - Math.exp(-hopMs.toDouble() / 20.0)
        val release = 1.0 - Math.exp(-hopMs.toDouble() / 60.0)
        var displayed = 0.0
        var peakValue = 0.0
        var holdRemaining = 0

        return rms.indices.map { index ->
            if (rms[index] <= silenceFloor) {
                displayed = 0.0
                peakValue = 0.0
                holdRemaining = 0
                0.0
            } else {
            val start = maxOf(0, index - half)
            val end = minOf(rms.size, index + half + 1)
            val count = max(1, voicedCounts[end] - voicedCounts[start])
            val localMean = (prefix[end] - prefix[start]) / count
            val localVariance = (prefixSquares[end] - prefixSquares[start]) / count - localMean * localMean
            val localDeviation = sqrt(max(0.0, localVariance))
            val absolute = (db[index] - center) / range
            val relative = (db[index] - localMean) / max(3.0, localDeviation * 1.3)
            // tanh maps to (-1, 1), shifted to (0, 1), curved by the 1.5 power and scaled into
            // [0.025, 1].
            val loudness = (Math.tanh(absolute * 0.70 + relative * 1.65) * 0.5 + 0.5).pow(1.5) * 0.975 + 0.025
            // Presence ramps from 0 at the floor to 1 at four times the floor.
            val presence = ((rms[index] - silenceFloor) / (silenceFloor * 3.0)).coerceIn(0.0, 1.0)
            val target = loudness * presence
            // hold the peak briefly before letting it fall
            val heldTarget = when {
                target >= peakValue -> {
                    peakValue = target
                    // The peak is held about 60 ms, e.g. 6 frames at a 10 ms hop and at least 1
                    // frame for any hop.
                    holdRemaining = maxOf(1, 60 / hopMs)
                    target
                }
                holdRemaining > 0 -> {
                    holdRemaining -= 1
                    peakValue
                }
                else -> {
                    peakValue = target
                    target
                }
            }
            // Moves the output a fraction of the gap each frame, using the faster rate when
            // rising.
            displayed += (heldTarget - displayed) * if (heldTarget > displayed) attack else release
            displayed.coerceIn(0.0, 1.0)
            }
        }
    }
}
