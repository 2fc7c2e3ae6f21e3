/*
 * Holds a millisecond span, tests overlap with another span and converts to and from JSON.
 */
package com.belnefen.lightcontrol.studio

import org.json.JSONObject

data class StudioRange(
    val startMs: Int,
    val endMs: Int,
) {
    val duration: Int get() = endMs - startMs

    /**
     * Touching spans such as 0–100 and 100–200 count as not overlapping.
     */
    fun overlaps(other: StudioRange): Boolean =
        startMs < other.endMs && endMs > other.startMs

    fun json(): JSONObject = JSONObject()
        .put("startMs", startMs)
        .put("endMs", endMs)

    companion object {
        fun read(j: JSONObject): StudioRange = StudioRange(
            j.integer("startMs"),
            j.integer("endMs"),
        )
    }
}
