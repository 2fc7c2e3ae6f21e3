/*
 * Pairs a source range with a target range, a similarity score and anchor points, maps source
 * times onto the target, and converts to and from JSON.
 */
package com.belnefen.lightcontrol.studio

import java.util.UUID
import kotlin.math.max
import kotlin.math.roundToInt
import org.json.JSONObject

data class StudioRepeat(
    val id: String = UUID.randomUUID().toString(),
    val source: StudioRange,
    val target: StudioRange,
    val similarity: Double,
    val anchors: List<StudioAnchor>,
) {
    // Maps a source time onto the target by linear interpolation between the surrounding anchors.
    fun mapped(time: Int): Int {
        // Fewer than two anchors give no segment, so every time maps to the target start.
        if (anchors.size < 2) return target.startMs
        var index = anchors.indexOfFirst { it.sourceMs > time }
        if (index < 0) index = anchors.size
        // Picks the segment left of time; times before or after all anchors extrapolate along the
        // first or last segment.
        index = (index - 1).coerceIn(0, anchors.size - 2)
        val left = anchors[index]
        val right = anchors[index + 1]
        // Example: with anchors (0,1000) and (100,1200), time 50 gives 1000 + 50*200/100 = 1100.
        val offset = (time - left.sourceMs).toDouble() * (right.targetMs - left.targetMs) /
            max(1, right.sourceMs - left.sourceMs)
        return left.targetMs + offset.roundToInt()
    }

    fun json(): JSONObject = JSONObject()
        .put("id", id)
        .put("source", source.json())
        .put("target", target.json())
        .put("similarity", similarity)
        .put("anchors", anchors.map { it.json() }.jsonArray())

    companion object {
        fun read(j: JSONObject): StudioRepeat = StudioRepeat(
            j.string("id"),
            StudioRange.read(j.getJSONObject("source")),
            StudioRange.read(j.getJSONObject("target")),
            j.decimal("similarity"),
            j.getJSONArray("anchors").objects()
                .map { StudioAnchor(it.integer("sourceMs"), it.integer("targetMs")) },
        )
    }
}
