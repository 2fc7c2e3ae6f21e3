/*
 * Estimates a tempo and beat times in milliseconds from a novelty curve sampled every hopMs
 * milliseconds, returning null and an empty list whenever a check fails. The curve is scaled by
 * its standard deviation, a beat period is chosen by autocorrelation weighted toward 115 BPM, and
 * the onsets are smoothed around that period. Dynamic programming then links each frame to its
 * best earlier beat, and the chain is walked back from the top score. Interruption of the calling
 * thread throws InterruptedIOException, so callers can cancel the work.
 */
package com.belnefen.lightcontrol.studio

import java.io.InterruptedIOException
import kotlin.math.ceil
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

object StudioBeatTracking {
    @Throws(InterruptedIOException::class)
    fun track(
        novelty: List<Double>,
        envelope: List<Double>,
        hopMs: Int,
    ): Pair<Double?, List<Int>> {
        // At least 150 frames, a non-empty envelope, a positive hop and a peak above 1e-5 are all
        // required.
        if (novelty.size < 150 || envelope.isEmpty() || hopMs <= 0 || (novelty.maxOrNull() ?: 0.0) <= 0.00001) {
            return null to emptyList()
        }
        val variance = novelty.sumOf { (it - novelty.average()).pow(2) } / novelty.size
        if (variance <= 0.0000000001) return null to emptyList()
        // Negative values are clipped to zero and the rest divided by the standard deviation,
        // without subtracting the mean.
        val onset = novelty.map { max(0.0, it) / sqrt(variance) }
        // The lag range covers 190 down to 60 BPM: with hopMs 10, minLag is 31 and maxLag is
        // min(size/3, 100).
        val minLag = max(2, (60_000.0 / 190.0 / hopMs).toInt())
        val maxLag = min(onset.size / 3, (60_000.0 / 60.0 / hopMs).toInt())
        if (maxLag <= minLag) return null to emptyList()
        // Tempo: normalized autocorrelation weighted by a log-tempo prior around 115 BPM.
        var bestLag = 0
        var bestScore = 0.0
        for (lag in minLag..maxLag) {
            if (Thread.currentThread().isInterrupted) throw InterruptedIOException("操作已取消")
            var product = 0.0
            var previous = 0.0
            var current = 0.0
            for (index in lag until onset.size) {
                previous += onset[index] * onset[index - lag]; current += onset[index].pow(2); product += onset[index - lag].pow(2)
            }
            // Because onsets are non-negative this cosine similarity is at least zero, and the
            // 1e-12 floor avoids dividing by zero.
            val normalized = previous / max(1e-12, sqrt(current * product))
            val bpm = 60_000.0 / (lag * hopMs)
            // The weight is 1.0 at 115 BPM and never below 0.7; at 230 BPM, log2 is 1, giving 0.7
            // + 0.3·e^-0.5 ≈ 0.88.
            val score = normalized * (0.7 + 0.3 * kotlin.math.exp(-0.5 * (kotlin.math.log2(bpm / 115.0).pow(2))))
            if (score > bestScore) {
                bestLag = lag; bestScore = score
            }
        }
        // Weak periodicity is rejected rather than guessed.
        if (bestScore <= 0.12 || bestLag <= 0) return null to emptyList()
        // Smooth the onset strength with a Gaussian window scaled to the beat period.
        val local = DoubleArray(onset.size)
        // The Gaussian sigma is bestLag/32 frames; with lag 50 the half-window is ceil(6.25) = 7.
        val halfWindow = max(1, ceil(bestLag / 8.0).toInt())
        for (index in onset.indices) {
            for (offset in -halfWindow..halfWindow) {
                if (index + offset in onset.indices) local[index] += onset[index + offset] * kotlin.math.exp(-0.5 * ((32.0 * offset / bestLag).pow(2)))
            }
        }
        // Dynamic programming: each frame links to the best earlier beat, penalizing deviation from the period.
        val scores = local.copyOf()
        val previous = IntArray(onset.size) { -1 }
        val threshold = (local.maxOrNull() ?: 0.0) * 0.01
        var initial = true
        for (index in local.indices) {
            if (index % 1024 == 0 && Thread.currentThread().isInterrupted) throw InterruptedIOException("操作已取消")
            // Predecessors lie between two periods and half a period back, so for lag 40 the range
            // is [index-80, index-20].
            val earliest = max(0, index - bestLag * 2)
            val latest = index - max(1, bestLag / 2)
            if (latest >= earliest) {
                var priorScore = Double.NEGATIVE_INFINITY
                var priorIndex = -1
                for (prior in earliest..latest) {
                    // The penalty is zero when the gap equals bestLag, and about 16.8 for a gap of
                    // twice the period.
                    val candidate = scores[prior] - 35.0 * ((ln(((index - prior).toDouble() / bestLag))).pow(2))
                    if (candidate > priorScore) {
                        priorScore = candidate; priorIndex = prior
                    }
                }
                scores[index] = local[index] + priorScore; previous[index] = priorIndex
            }
            // Leading frames below 1% of the peak lose their link until the first frame reaches
            // the threshold.
            if (initial && local[index] < threshold) previous[index] = -1 else initial = false
        }
        // Backtracking starts from the highest cumulative score, so beats are collected latest
        // first and reversed afterwards.
        val firstBeat = scores.indices.maxByOrNull { scores[it] } ?: return null to emptyList()
        val selectedBeats = mutableListOf<Int>()
        var beatIndex = firstBeat
        while (beatIndex >= 0) {
            // Quiet frames are dropped but the chain still continues through them; the envelope
            // index is clamped if the envelope is shorter.
            if (envelope[min(beatIndex, envelope.lastIndex)] > 0.025) selectedBeats.add(beatIndex * hopMs)
            beatIndex = previous[beatIndex]
        }
        selectedBeats.reverse()
        // Fewer than four audible beats count as no result.
        return if (selectedBeats.size < 4) null to emptyList() else (60_000.0 / (bestLag * hopMs)) to selectedBeats
    }
}
