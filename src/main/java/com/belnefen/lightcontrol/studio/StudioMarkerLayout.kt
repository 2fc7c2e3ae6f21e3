/*
 * Places timeline markers, stored as JSON objects, across a view that shows `window` ms starting
 * at `offset`. It thins crowded markers so that each cell of width `cell` in a row shows only one,
 * and it hit-tests a tap against the markers still visible. When separateRows is set, each kind
 * gets its own row; otherwise all markers share one row.
 */
package com.belnefen.lightcontrol.studio

import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.floor

/**
 * The same kind-to-row mapping is used by the hit test, so taps land on the row where a marker was
 * drawn.
 */
fun studioMarkerRow(kind: String): Int = when (kind) {
    "onset" -> 0
    "beat" -> 1
    "downbeat" -> 2
    else -> 3
}

fun studioVisibleMarkers(
    markers: List<JSONObject>,
    offset: Int,
    window: Int,
    width: Float,
    cell: Float,
    separateRows: Boolean,
    selectedID: String?
): List<JSONObject> {
    if (width <= 0f || window <= 0 || cell <= 0f) return emptyList()
    val occupied = mutableSetOf<Pair<Int, Int>>()
    // Higher-priority kinds claim their cell first; later markers in an occupied cell are hidden.
    return markers.sortedBy {
        when (it.string("kind")) {
            "manual" -> 0
            "downbeat" -> 1
            "onset" -> 2
            else -> 3
        }
    }.filter { marker ->
        val x = (marker.integer("timeMs") - offset).toFloat() / window * width
        if (x !in 0f..width) return@filter false
        // The selected marker is always shown and claims no cell.
        if (marker.string("id") == selectedID) return@filter true
        val row = if (separateRows) studioMarkerRow(marker.string("kind")) else 0
        // With window 4000, width 800 and cell 10, markers at timeMs 3000 and 3040 both fall in
        // cell 60, so only the first is kept.
        val key = row to floor(marker.integer("timeMs").toFloat() / window * width / cell).toInt()
        occupied.add(key)
    }
}

fun studioHitMarker(
    visible: List<JSONObject>,
    x: Float,
    laneY: Float,
    rowHeight: Float,
    separateRows: Boolean,
    offset: Int,
    window: Int,
    width: Float,
    tolerance: Float
): JSONObject? {
    // For example, laneY 45 with rowHeight 20 gives row 2, which is the downbeat row when rows are
    // separate.
    val row = floor(laneY / rowHeight).toInt()
    if (row !in 0 until (if (separateRows) 4 else 1) || window <= 0) return null
    fun distance(marker: JSONObject): Float =
        abs((marker.integer("timeMs") - offset).toFloat() / window * width - x)

    // The nearest marker by horizontal distance wins, and null is returned if even that marker is
    // farther than the tolerance.
    return visible
        .filter { !separateRows || studioMarkerRow(it.string("kind")) == row }
        .minByOrNull(::distance)
        ?.takeIf { distance(it) <= tolerance }
}
