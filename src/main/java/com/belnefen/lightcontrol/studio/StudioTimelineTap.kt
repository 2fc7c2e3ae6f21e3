/*
 * Turns a tap on the studio timeline into a seek, a marker choice or a clip selection. The scroll
 * offset and visible window are read from State holders when the tap lands, the start callback
 * runs, and the tap's x becomes a program time. Taps in the marker lane are hit-tested through
 * studioVisibleMarkers and studioHitMarker; other taps may select the clip under them.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import org.json.JSONObject

internal suspend fun PointerInputScope.studioTimelineTap(
    interactionEnabled: Boolean,
    program: StudioProgram,
    compact: Boolean,
    separateMarkerRows: Boolean,
    markerMode: Boolean,
    markers: List<JSONObject>,
    selectedMarker: String?,
    onSelectMarker: (String?) -> Unit,
    onSeek: (Int) -> Unit,
    editable: Boolean,
    onSelect: (String?) -> Unit,
    currentOffset: State<Int>,
    currentWindow: State<Int>,
    currentStart: State<() -> Unit>
) {
    detectTapGestures { tap ->
        if (!interactionEnabled) return@detectTapGestures
        // Reading the State values inside the handler gives the current scroll position, not the
        // one captured when the gesture started.
        val offset = currentOffset.value
        val window = currentWindow.value
        currentStart.value.invoke()
        // With offset 1000, window 4000, width 800 and x 200: 1000 + 0.25 × 4000 = 2000 ms, then
        // clamped to the program duration.
        val time = (offset + tap.x / size.width * window).toInt().coerceIn(0, program.durationMs)
        val markerTop = (if (compact) 18.dp else 30.dp).toPx()
        val markerHeight = (if (separateMarkerRows) 192.dp else 48.dp).toPx()
        // Taps inside the marker lane pick a marker; elsewhere they seek and select the clip under the tap.
        if (markerMode && tap.y >= markerTop && tap.y < markerTop + markerHeight) {
            val visibleMarkers = studioVisibleMarkers(
                markers,
                offset,
                window,
                size.width.toFloat(),
                48.dp.toPx(),
                separateMarkerRows,
                selectedMarker
            )
            val hitMarker = studioHitMarker(
                visibleMarkers,
                tap.x,
                tap.y - markerTop,
                48.dp.toPx(),
                separateMarkerRows,
                offset,
                window,
                size.width.toFloat(),
                24.dp.toPx()
            )
            onSelectMarker(hitMarker?.string("id"))
            // A missed tap clears the marker selection and seeks to the tap time instead.
            onSeek(hitMarker?.integer("timeMs") ?: time)
        } else {
            onSeek(time)
            if (editable && !markerMode) {
                // The end is exclusive, so a tap exactly at one clip's end picks the following
                // clip, and a gap selects null.
                onSelect(program.clips.firstOrNull { time in it.startMs until it.endMs }?.id)
            }
        }
    }
}
