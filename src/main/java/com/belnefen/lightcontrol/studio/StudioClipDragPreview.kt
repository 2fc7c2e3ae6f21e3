/*
 * Turns a horizontal pointer drag on a clip into a moved or resized copy of it. at() builds the
 * range of millisecond shifts allowed and the edge times that may snap. It hands both to
 * StudioSnapTargets.delta and applies the returned shift through StudioEditing.
 */
package com.belnefen.lightcontrol.studio

import kotlin.math.min
import kotlin.math.roundToInt

class StudioClipDragPreview(
    private val clip: StudioClip,
    private val duration: Int,
    private val scope: StudioRange?,
    private val edge: Int,
    private val pixelsPerMs: Double,
    private val targets: StudioSnapTargets
) {
    fun at(dx: Double, position: Int, snapping: Boolean): StudioClip {
        // A resize keeps at least 100 ms, or the clip's own length if that is already shorter.
        val minimum = min(100, clip.durationMs)
        val lo = scope?.startMs ?: 0
        val hi = scope?.endMs ?: duration
        // Edge -1 drags the start, 1 the end, and any other value the whole clip; e.g. start 1000,
        // length 400, no scope and duration 5000 give -1000..300, -300..3600 and -1000..3600.
        val allowed = when (edge) {
            -1 -> lo - clip.startMs..(clip.durationMs - minimum)
            1 -> (minimum - clip.durationMs)..(hi - clip.endMs)
            else -> lo - clip.startMs..(hi - clip.endMs)
        }
        val anchors = when (edge) {
            -1 -> listOf(clip.startMs)
            1 -> listOf(clip.endMs)
            else -> listOf(clip.startMs, clip.endMs)
        }
        // dx is converted from pixels to whole milliseconds, e.g. 45 px at .1 px/ms is 450.
        val delta = targets.delta(
            (dx / pixelsPerMs).roundToInt(),
            anchors,
            allowed,
            pixelsPerMs,
            position,
            snapping
        )
        return if (edge == 0) {
            StudioEditing.moved(clip, delta, duration)
        } else {
            StudioEditing.resized(clip, edge < 0, delta, duration)
        }
    }
}
