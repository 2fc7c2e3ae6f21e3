/*
 * Reads a music-analysis JSON object: its duration, frame hop, envelope, onset and beat times,
 * optional BPM and optional chroma features. It then answers queries over spans of milliseconds.
 * Times map to frame indices by dividing by a hop, and envelope frames and chroma frames each use
 * their own hop. A missing beat list becomes empty, and missing chroma makes `vector` return
 * zeros.
 */
package com.belnefen.lightcontrol.studio

import org.json.JSONObject

class StudioMusicAnalysis(val json: JSONObject) {
    val duration = json.integer("durationMs")
    val hop = json.integer("hopMs")
    val envelope = json.getJSONArray("envelope").let { rows -> DoubleArray(rows.length()) { rows.getDouble(it) } }
    val onsets = json.getJSONArray("onsetsMs").let { rows -> List(rows.length()) { rows.getInt(it) } }
    val beats = json.optJSONArray("beatsMs")?.let { rows -> List(rows.length()) { rows.getInt(it) } }.orEmpty()
    val bpm = json.optionalDouble("bpm")
    val features = json.optJSONObject("musicFeatures")
    /**
     * Chroma is flattened, with 12 values per frame.
     */
    val chroma = features?.getJSONArray("chroma")?.let { rows -> DoubleArray(rows.length()) { rows.getDouble(it) } }

    // Sums the 12 chroma bins over the frames covering [start, end).
    fun vector(start: Int, end: Int): DoubleArray {
        val result = DoubleArray(12)
        val chroma = chroma ?: return result
        val features = requireNotNull(features)
        val featureHop = features.integer("hopMs")
        val frames = chroma.size / 12
        // For example, start 1000, end 1500 and a feature hop of 100 sum frames 10 through 14.
        val first = (start / featureHop).coerceIn(0, frames)
        val last = (end / featureHop).coerceIn(first, frames)
        for (frame in first until last) for (note in 0 until 12) result[note] += chroma[frame * 12 + note]
        return result
    }

    fun energy(start: Int, end: Int): Double {
        val first = (start / hop).coerceIn(0, envelope.size)
        // The lower bound of first+1 makes a span shorter than one hop still read one frame: hop
        // 50 with span 1000 to 1020 reads frame 20.
        val last = (end / hop).coerceIn(minOf(envelope.size, first + 1), envelope.size)
        return if (last > first) envelope.slice(first until last).sum() / (last - first) else 0.0
    }

    fun variation(start: Int, end: Int): Double {
        val first = (start / hop).coerceIn(0, envelope.size)
        val last = (end / hop).coerceIn(minOf(envelope.size, first + 1), envelope.size)
        if (last <= first) return 0.0
        // Because min starts at 1.0 and max at 0.0, the result is measured against those bounds
        // rather than only against the frames' own values.
        var min = 1.0
        var max = 0.0
        for (index in first until last) {
            min = minOf(min, envelope[index])
            max = maxOf(max, envelope[index])
        }
        return max - min
    }
}
