/*
 * Snaps a dragged offset so that one of several edges lands on the playhead or on a known time,
 * within 8 pixels. delta clamps the raw offset into the allowed range, then tests the playhead and
 * the two times nearest each edge. It keeps the nearest in-range candidate to the clamped value.
 * Times are deduplicated and sorted once, so the binary search can use them.
 */
package com.belnefen.lightcontrol.studio

import kotlin.math.abs

class StudioSnapTargets(times: List<Int>) {
    private val times = times.toSortedSet().toList()

    fun delta(raw: Int, edges: List<Int>, allowed: IntRange, pixelsPerMs: Double, playhead: Int, enabled: Boolean): Int {
        val clamped = raw.coerceIn(allowed)
        if (!enabled || pixelsPerMs.isInfinite() || pixelsPerMs.isNaN() || pixelsPerMs <= 0.0) return clamped
        // Snap tolerance of 8 pixels, converted to milliseconds.
        val limit = 8.0 / pixelsPerMs
        var winner = clamped
        var distance = Double.POSITIVE_INFINITY
        fun consider(target: Int, edge: Int) {
            // The offset that puts this edge exactly on the target; Long keeps the subtraction
            // from overflowing.
            val candidate = target.toLong() - edge
            val error = abs(candidate.toDouble() - clamped)
            // Using >= means an equal error keeps the earlier winner, so the playhead beats stored
            // times on ties.
            if (candidate !in allowed.first.toLong()..allowed.last.toLong() || error > limit || error >= distance) return
            winner = candidate.toInt()
            distance = error
        }
        edges.forEach { consider(playhead, it) }
        for (edge in edges) {
            val target = edge.toLong() + clamped
            // Lower bound: first time not smaller than the target.
            var low = 0
            var high = times.size
            while (low < high) {
                val middle = (low + high) / 2
                if (times[middle] < target) low = middle + 1 else high = middle
            }
            // These are the nearest times below and at or above the target.
            if (low > 0) consider(times[low - 1], edge)
            if (low < times.size) consider(times[low], edge)
        }
        return winner
    }
}
