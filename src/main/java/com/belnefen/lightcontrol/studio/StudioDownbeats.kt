/*
 * Estimates downbeat times from a beat grid by testing, in overlapping windows of up to 48 beats,
 * whether every third or fourth beat stands out. Per-beat evidence mixes onset strength (taken
 * from beatAccents when its length matches the beats, else from the envelope) with harmonic change
 * across the beat. Each window keeps its best meter and phase only if the winner is strong, holds
 * in both halves and leads the runner-up clearly. Beats picked by any window are merged, keeping
 * the highest score per time.
 */
package com.belnefen.lightcontrol.studio

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

object StudioDownbeats {
  fun estimate(json: JSONObject): JSONObject {
    val analysis = StudioMusicAnalysis(json)
    val beats = analysis.beats
    if (beats.size < 24 || analysis.hop <= 0 || analysis.envelope.isEmpty()) return result(emptyList(), 0.0)
    val intervals = beats.zipWithNext { x, y -> y - x }.sorted()
    // For an even count this takes the upper of the two middle intervals.
    val median = intervals[intervals.size / 2]
    if (median <= 0) return result(emptyList(), 0.0)
    // Share of beat intervals close to the median; irregular grids are rejected.
    val regular = intervals.count { abs(it - median) < max(60, median / 4) }.toDouble() / intervals.size
    // For example, a median of 500 allows intervals within 125 of it, and at least 75% must fall
    // there.
    if (regular < 0.75) return result(emptyList(), 0.0)

    val accents = json.optJSONArray("beatAccents")
    // Onset strength per beat: peak envelope just after the beat minus the mean just before it.
    val attack = beats.mapIndexed { i, beat ->
      if (accents != null && accents.length() == beats.size) accents.getDouble(i) else {
        val frame = (beat / analysis.hop).coerceIn(0, analysis.envelope.lastIndex)
        val before = max(0, frame - max(1, 160 / analysis.hop))
        // The before span covers 160 / hop frames and the after span 80 / hop frames plus the
        // beat's own frame, each at least one frame.
        val after = min(analysis.envelope.size, frame + max(1, 80 / analysis.hop) + 1)
        val local = ((before until max(before + 1, frame)).sumOf { analysis.envelope[it] }) / max(1, frame - before)
        max(0.0, (frame until after).maxOfOrNull { analysis.envelope[it] }?.minus(local) ?: 0.0)
      }
    }
    // Harmonic change per beat: cosine distance between the spectra before and after the beat.
    val harmonic = beats.map { beat ->
      val left = analysis.vector(beat - median, beat - 50)
      val right = analysis.vector(beat + 50, beat + median)
      val denom = sqrt(left.sumOf { it * it } * right.sumOf { it * it })
      // A denominator at or below 0.01 gives zero rather than dividing by a near-silent spectrum.
      if (denom > 0.01) max(0.0, 1.0 - left.indices.sumOf { left[it] * right[it] } / denom) else 0.0
    }

    data class Hypothesis(val meter: Int, val phase: Int, val score: Double, val stable: Boolean)

    val selectedBeats = mutableMapOf<Int, Double>()
    val windowSize = min(48, beats.size)
    val starts = (0..max(0, beats.size - windowSize) step 24).toMutableList()
    // With 60 beats, starts is 0 and then 12, so the last window always ends on the final beat.
    if (starts.last() != beats.size - windowSize) starts += beats.size - windowSize
    starts.forEach { start ->
      fun standardized(values: List<Double>): List<Double> {
        val part = values.subList(start, start + windowSize)
        val mean = part.average()
        val sd = sqrt(part.sumOf { (it - mean).pow(2) } / part.size)
        // A nearly flat window becomes all zeros, and z-scores are clipped to the range -2 to 3.
        return if (sd < 0.025) List(windowSize) { 0.0 } else part.map { ((it - mean) / sd).coerceIn(-2.0, 3.0) }
      }
      val zAttack = standardized(attack)
      val zHarmonic = standardized(harmonic)
      val evidence = zAttack.indices.map { 0.55 * zAttack[it] + 0.45 * zHarmonic[it] }
      if ((evidence.maxOrNull() ?: 0.0) <= 0.5) return@forEach
      fun contrast(meter: Int, phase: Int, range: IntRange): Double {
        // Phase uses the absolute beat index, so phases agree between windows.
        val onPhase = range.filter { (it + start) % meter == phase }.map { evidence[it] }
        val offPhase = range.filter { (it + start) % meter != phase }.map { evidence[it] }
        return if (onPhase.size < 3 || offPhase.isEmpty()) 0.0 else onPhase.average() - offPhase.average()
      }
      val candidates = listOf(3, 4).flatMap { meter ->
        (0 until meter).map { phase ->
          val score = contrast(meter, phase, 0 until windowSize)
          val stable = contrast(meter, phase, 0 until windowSize / 2) > 0.2 && contrast(meter, phase, windowSize / 2 until windowSize) > 0.2
          Hypothesis(meter, phase, score, stable)
        }
      }.sortedByDescending { it.score }
      val best = candidates.first()
      // The winner needs a score above 0.42, a margin above 0.18 and a contrast above 0.2 in each
      // half.
      if (!best.stable || best.score <= 0.42 || best.score - candidates[1].score <= 0.18) return@forEach
      val indices = (start until start + windowSize).filter { it % best.meter == best.phase }
      // At least 60% of the on-phase beats must have positive evidence.
      if (indices.count { evidence[it - start] > 0 }.toDouble() / indices.size < 0.60) return@forEach
      indices.filter { evidence[it - start] > 0.05 }.forEach {
        // Overlapping windows can select the same beat, and only its highest score is kept.
        selectedBeats[beats[it]] = max(selectedBeats[beats[it]] ?: 0.0, best.score)
      }
    }
    // For example, scores averaging 1.0 give an evidence of 0.5.
    return if (selectedBeats.isEmpty()) result(emptyList(), 0.0) else result(selectedBeats.keys.sorted(), (selectedBeats.values.average() / 2).coerceAtMost(1.0))
  }

  private fun result(times: List<Int>, evidence: Double) = JSONObject()
    .put("timesMs", JSONArray(times)).put("evidence", evidence)
    .put("algorithm", "acoustic-meter-evidence-v1")
}
