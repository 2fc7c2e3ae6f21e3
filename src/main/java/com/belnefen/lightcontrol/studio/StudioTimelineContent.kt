/*
 * Draws the music and light timeline in Compose. When editable, a tool row holds undo, redo,
 * snapping, the time readout and zoom. A canvas draws time ticks, markers, the audio waveform,
 * clip bars with their effects, trim and transition handles, drag previews and the playhead, with
 * a scroll slider below it while zoomed in. StudioTimeline works out the viewport: the window is
 * duration divided by zoom, and the offset either follows the playhead or comes from a 0..1 scroll
 * fraction. It then builds a StudioTimelineContent and invokes it at once. Gesture coroutines read
 * State wrappers from rememberUpdatedState, while drawing uses the plain values of the current
 * composition. A clip drag writes a ghost copy that is drawn on top and handed to the edit
 * callback when the drag ends.
 */
package com.belnefen.lightcontrol.studio

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.systemGestureExclusion
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.adamglin.PhosphorIcons
import com.adamglin.phosphoricons.Regular
import com.adamglin.phosphoricons.regular.ArrowClockwise
import com.adamglin.phosphoricons.regular.MagnifyingGlassMinus
import com.adamglin.phosphoricons.regular.MagnifyingGlassPlus
import com.belnefen.lightcontrol.ui.components.IosSlider
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.text.font.FontWeight
import kotlin.math.roundToInt

/**
 * Carries everything one composition of the timeline needs. Plain values are the snapshot that
 * drawing reads. State-typed fields let the long-lived pointerInput coroutines see the latest
 * offset, window, program, selection and callbacks without restarting. The mutable states are
 * owned by StudioTimeline and are written back from here.
 */
private class StudioTimelineContent(
    private val editable: Boolean,
    private val compact: Boolean,
    private val canvasHeight: Float,
    private val program: StudioProgram,
    private val interactionEnabled: Boolean,
    private val editingScope: StudioRange?,
    private val markerMode: Boolean,
    private val markerFilter: String,
    private val selectedMarker: String,
    private val currentOffset: State<Int>,
    private val currentWindow: State<Int>,
    private val currentStart: State<() -> Unit>,
    private val separateMarkerRows: Boolean,
    private val markers: List<JSONObject>,
    private val onSelectMarker: (String) -> Unit,
    private val onSeek: (Int) -> Unit,
    private val onSelect: (String) -> Unit,
    private val clipDrag: MutableState<StudioDragCommit<StudioClip>?>,
    private val currentInteraction: State<Boolean>,
    private val barTopFraction: Float,
    private val barHeightFraction: Float,
    private val currentProgram: State<StudioProgram>,
    private val currentScope: State<StudioRange?>,
    private val scroll: MutableFloatState,
    private val manualViewport: MutableState<Boolean>,
    private val draggingClip: MutableState<Boolean>,
    private val currentSelected: State<String>,
    private val currentMarkers: State<List<JSONObject>>,
    private val ghost: MutableState<StudioClip?>,
    private val currentSelect: State<(String) -> Unit>,
    private val currentPosition: State<Int>,
    private val currentSnapping: State<Boolean>,
    private val currentEdit: State<(StudioClip) -> Unit>,
    private val window: Int,
    private val tint: Color,
    private val markerExtra: Float,
    private val ink: Color,
    private val offset: Int,
    private val envelope: StudioWaveform,
    private val waveformStride: Int,
    private val waveformBars: FloatArray,
    private val selected: String,
    private val colorGroups: List<StudioRepeatGroup>,
    private val colorGhost: MutableState<StudioClip?>,
    private val position: Int,
    private val scrolling: MutableState<Boolean>,
    private val onInteractionStart: () -> Unit,
    private val canUndo: Boolean,
    private val onUndo: () -> Unit,
    private val canRedo: Boolean,
    private val onRedo: () -> Unit,
    private val snapping: MutableState<Boolean>,
    private val playing: Boolean,
    private val zoom: MutableFloatState,
    private val track: MutableState<Rect>,
    private val visibleTrack: MutableState<Rect>,
) {
    // Lays out the optional tool row, the canvas and the optional scroll slider in one column.
    // Padding is 10dp when editable, 6dp when editable and compact, and none for a read-only
    // timeline.
    @Composable
    operator fun invoke() { Column(Modifier.padding(if (editable) if (compact) 6.dp else 10.dp else 0.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The tool row exists only for an editable timeline, so a read-only timeline is just the
        // canvas.
        if (editable) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Marker mode uses the text-glyph StudioMarkerTool buttons for undo and redo.
            // Otherwise icon buttons are used, and undo is the clockwise arrow mirrored by scaleX
            // = -1.
            if (markerMode) {
                StudioMarkerTool("undo", "撤销", canUndo && interactionEnabled, onUndo)
                StudioMarkerTool("redo", "重做", canRedo && interactionEnabled, onRedo)
                // The snapping toggle flips the remembered snapping state, and passing it as
                // checked lights the button while it is on.
                StudioMarkerTool("snap", if (snapping.value) "吸附已开启" else "吸附已关闭", interactionEnabled, { snapping.value = !snapping.value }, snapping.value)
            } else {
                TextButton(onUndo, Modifier.size(32.dp), enabled = canUndo && interactionEnabled, contentPadding = PaddingValues(0.dp)) { Icon(PhosphorIcons.Regular.ArrowClockwise, null, Modifier.size(18.dp).graphicsLayer { scaleX = -1f }) }
                TextButton(onRedo, Modifier.size(32.dp), enabled = canRedo && interactionEnabled, contentPadding = PaddingValues(0.dp)) { Icon(PhosphorIcons.Regular.ArrowClockwise, null, Modifier.size(18.dp)) }
                StudioMarkerTool("snap", if (snapping.value) "吸附已开启" else "吸附已关闭", interactionEnabled, { snapping.value = !snapping.value }, snapping.value)
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Shows the playhead time above the total program duration, which is drawn at 55%
                // alpha.
                Text(studioDisplayTime(position, true), color = ink, fontSize = 12.sp)
                Text("/ ${studioDisplayTime(program.durationMs)}", color = ink.copy(alpha = 0.55f), fontSize = 11.sp)
            }
            // The weighted spacer pushes the zoom tools to the right edge of the row.
            Spacer(Modifier.weight(1f))
            if (markerMode) {
                // Each zoom step multiplies or divides the factor by 1.5, clamped to 1..120. For
                // example, zooming in from 1 gives 1.5 and then 2.25, and zooming out from 1.2
                // gives 0.8, which is clamped back to 1 (the whole program).
                StudioMarkerTool("minus", "缩小时间轴", interactionEnabled, { changeZoom(program, window, offset, playing, scroll, manualViewport, zoom, (zoom.floatValue / 1.5f).coerceAtLeast(1f)) })
                StudioMarkerTool("plus", "放大时间轴", interactionEnabled, { changeZoom(program, window, offset, playing, scroll, manualViewport, zoom, (zoom.floatValue * 1.5f).coerceAtMost(120f)) })
            } else {
                TextButton({ changeZoom(program, window, offset, playing, scroll, manualViewport, zoom, (zoom.floatValue / 1.5f).coerceAtLeast(1f)) }, Modifier.size(32.dp).semantics { contentDescription = "缩小时间轴" }, enabled = interactionEnabled, contentPadding = PaddingValues(0.dp)) { Icon(PhosphorIcons.Regular.MagnifyingGlassMinus, null, Modifier.size(18.dp)) }
                TextButton({ changeZoom(program, window, offset, playing, scroll, manualViewport, zoom, (zoom.floatValue * 1.5f).coerceAtMost(120f)) }, Modifier.size(32.dp).semantics { contentDescription = "放大时间轴" }, enabled = interactionEnabled, contentPadding = PaddingValues(0.dp)) { Icon(PhosphorIcons.Regular.MagnifyingGlassPlus, null, Modifier.size(18.dp)) }
            }
        }
        }
        // onGloballyPositioned stores the canvas rect and its visible bounds in root coordinates.
        // The width stored in track feeds studioWaveformStride on the next composition, and the
        // track size is a key of the drag handler below.
        Canvas(Modifier.fillMaxWidth().clipToBounds().height(canvasHeight.dp).onGloballyPositioned { coordinates ->
            track.value = Rect(coordinates.positionInRoot(), Size(coordinates.size.width.toFloat(), coordinates.size.height.toFloat()))
            visibleTrack.value = coordinates.boundsInRoot()
        }.semantics { contentDescription = "音乐波形与灯光时间轴" }.then(if (editable) Modifier.systemGestureExclusion() else Modifier)
            .pointerInput(program, editable, interactionEnabled, editingScope, markerMode, markerFilter, compact, selectedMarker) {
                // Taps pick a marker in marker mode, otherwise select the clip under the finger and seek there.
                detectTapGestures { tap ->
                    if (!interactionEnabled) return@detectTapGestures
                    // Notifies the caller that an interaction began before the tap is handled.
                    currentStart.value()
                    // Maps the tap to program time. For example, a 1000px canvas with a 20000ms
                    // window gives 0.05 px/ms, so a tap at x = 250 lands 5000ms after the current
                    // offset.
                    val pixelsPerMs = size.width.toFloat() / currentWindow.value
                    val timeMs = currentOffset.value + (tap.x / pixelsPerMs).toInt()
                    if (editable && markerMode) {
                        // The marker hit test repeats the drawing geometry: the centre of a marker
                        // lies at axisY + row*48dp + 24dp. Both must change together.
                        val axisY = if (compact) 18.dp.toPx() else 30.dp.toPx()
                        // The first marker within 12dp of the tap on both axes wins. When kinds
                        // are on separate rows, studioMarkerRow picks the 48dp row.
                        val hit = markers.firstOrNull { marker ->
                            val row = if (separateMarkerRows) studioMarkerRow(string(marker, "kind")) * 48 else 0
                            abs((integer(marker, "timeMs") - currentOffset.value) * pixelsPerMs - tap.x) <= 12.dp.toPx() &&
                                abs(axisY + (row + 24).dp.toPx() - tap.y) <= 12.dp.toPx()
                        }
                        // A marker hit selects the marker and ends the tap, so it neither selects
                        // a clip nor seeks.
                        if (hit != null) {
                            onSelectMarker(string(hit, "id"))
                            return@detectTapGestures
                        }
                    }
                    // Clip ranges are half-open [startMs, endMs), so a tap exactly on a shared
                    // boundary picks the later clip.
                    val clip = program.clips.firstOrNull { timeMs >= it.startMs && timeMs < it.endMs }
                    if (editable && clip != null) onSelect(clip.id)
                    // Seeking happens for every tap that misses a marker, including on a read-only
                    // timeline, and is clamped to 0..durationMs.
                    onSeek(timeMs.coerceIn(0, program.durationMs))
                }
            }
            .pointerInput(program.id, editable, interactionEnabled, editingScope, markerMode, compact, track.value.size) {
                // Dragging the selected clip moves a preview copy; dragging elsewhere scrolls the viewport.
                var grabbed: StudioClip? = null
                // grabbed and dragX live in the gesture coroutine and are reset at each drag
                // start. The handler is keyed on program.id rather than the whole program, so it
                // reads clips through currentProgram. A drag grabs a clip only when editable and
                // not in marker mode, when it starts inside the clip bar band, and when the clip
                // under the finger is the selected one. Any other drag scrolls and sets
                // manualViewport, which stops the view from following the playhead.
                var dragX = 0f
                detectDragGestures(
                    onDragStart = { start ->
                        if (!currentInteraction.value) return@detectDragGestures
                        currentStart.value()
                        val top = size.height * barTopFraction
                        val pixelsPerMs = size.width.toFloat() / currentWindow.value
                        val timeMs = currentOffset.value + (start.x / pixelsPerMs).toInt()
                        grabbed = if (editable && !markerMode && start.y >= top && start.y <= top + size.height * barHeightFraction) {
                            // Reads clips and the selection through State because program changes
                            // other than its id do not restart this handler.
                            currentProgram.value.clips.firstOrNull { it.id == currentSelected.value && timeMs >= it.startMs && timeMs < it.endMs }
                        } else null
                        dragX = 0f
                        grabbed?.let { currentSelect.value(it.id) }
                        draggingClip.value = grabbed != null
                        if (grabbed == null) manualViewport.value = true
                    },
                    onDrag = { change, amount ->
                        if (!currentInteraction.value) return@detectDragGestures
                        change.consume()
                        val pixelsPerMs = size.width.toFloat() / currentWindow.value
                        val clip = grabbed
                        if (clip != null) {
                            // dragX sums all movement since the drag started, and the shift is
                            // always applied to the original clip, so rounding does not drift. For
                            // example, at 0.05 px/ms a 37px drag gives a 740ms shift. toInt
                            // truncates toward zero.
                            dragX += amount.x
                            val shift = (dragX / pixelsPerMs).toInt()
                            // Only a preview is changed here. The program itself changes when
                            // onDragEnd passes the ghost to currentEdit, while onDragCancel
                            // discards it.
                            ghost.value = clip.copy(startMs = clip.startMs + shift)
                        } else {
                            // Scrolling converts pixels to ms and then to a fraction of the
                            // scrollable range. For example, with a 40000ms range at 0.05 px/ms, a
                            // 100px rightward drag is 2000ms and lowers scroll by 0.05, showing
                            // earlier time. The range is held at 1 or more so that a fully
                            // zoomed-out view does not divide by zero.
                            val range = (currentProgram.value.durationMs - currentWindow.value).coerceAtLeast(1)
                            scroll.floatValue = (scroll.floatValue - amount.x / pixelsPerMs / range).coerceIn(0f, 1f)
                        }
                    },
                    onDragEnd = {
                        ghost.value?.let { currentEdit.value(it) }
                        ghost.value = null
                        clipDrag.value = null
                        grabbed = null
                        draggingClip.value = false
                    },
                    onDragCancel = {
                        ghost.value = null
                        clipDrag.value = null
                        grabbed = null
                        draggingClip.value = false
                    },
                )
            }) {
        // Drawing uses the window and offset captured in this composition rather than the State
        // wrappers.
        val pixelsPerMs = size.width / window
        // The bar band comes from fractions of the canvas height, the same fractions the drag
        // handler uses to tell whether a touch starts on the bar.
        val barTop = size.height * barTopFraction
        val barHeight = size.height * barHeightFraction
        if (editable) {
            val axisY = if (compact) 18.dp.toPx() else 30.dp.toPx()
            // A faint band sits behind the marker rows, one 48dp row plus markerExtra when kinds
            // are separated.
            drawRoundRect(tint.copy(0.035f), Offset(0f, axisY), androidx.compose.ui.geometry.Size(size.width, (markerExtra + 48f).dp.toPx()), CornerRadius(6.dp.toPx()))
            val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ink.copy(0.55f).toArgb(); textSize = 10.sp.toPx(); typeface = Typeface.MONOSPACE }
            // Smallest step in seconds that keeps labels at least 65dp apart.
            val raw = window / 1000.0 / max(2.0, size.width.toDouble() / 65.dp.toPx())
            val tick = listOf(1, 2, 5, 10, 15, 30, 60, 120, 300, 600).firstOrNull { it >= raw } ?: 600
            // The first label is the offset rounded down to a multiple of the tick. For example,
            // at offset 47000 with a 10s tick it starts at 40s, whose negative x is skipped, and
            // then draws 50s, 60s and so on.
            for (second in offset / 1000 / tick * tick..(offset + window) / 1000 step tick) {
                val x = (second * 1000 - offset) * pixelsPerMs
                if (x >= 0f) {
                    drawContext.canvas.nativeCanvas.drawText(studioDisplayTime(second * 1000), x, if (compact) 11.dp.toPx() else 15.dp.toPx(), textPaint)
                }
            }
            // Slot indices are taken from absolute time rather than screen x, so which marker
            // claims a slot stays stable while scrolling.
            val occupied = mutableSetOf<Int>()
            val displayed = if (markerMode) {
                // Marker mode hands thinning to studioVisibleMarkers, passing a 48dp spacing, the
                // row layout and the selected marker.
                studioVisibleMarkers(markers, offset, window, size.width, 48.dp.toPx(), separateMarkerRows, selectedMarker)
            } else {
                markers
            }
            for (marker in displayed) {
                val x = (integer(marker, "timeMs") - offset) * pixelsPerMs
                // Markers outside the canvas are skipped before they can claim a slot.
                if (x !in 0f..size.width) continue
                // Outside marker mode only one marker is drawn per 24dp slot.
                if (!markerMode && !occupied.add((integer(marker, "timeMs") * pixelsPerMs / 24.dp.toPx()).toInt())) continue
                // Uses the same row and vertical centre as the tap hit test.
                val y = axisY + ((if (separateMarkerRows) studioMarkerRow(string(marker, "kind")) * 48 else 0) + 24).dp.toPx()
                val radius = 4.dp.toPx()
                // The selected marker gets an 8dp ring behind its glyph.
                if (string(marker, "id") == selectedMarker) {
                    drawCircle(tint, 8.dp.toPx(), Offset(x, y), style = Stroke(2.dp.toPx()))
                }
                // The shape follows the kind: beat is a small faint dot, manual is a diamond,
                // downbeat is a triangle with its apex at the bottom, and every other kind is a
                // triangle pointing up.
                when (string(marker, "kind")) {
                    "beat" -> drawCircle(tint.copy(0.5f), 2.5.dp.toPx(), Offset(x, y))
                    "manual" -> {
                        val path = Path().apply {
                            moveTo(x, y - radius)
                            lineTo(x + radius, y)
                            lineTo(x, y + radius)
                            lineTo(x - radius, y)
                            close()
                        }
                        drawPath(path, tint.copy(0.9f))
                    }
                    else -> {
                        val downbeat = string(marker, "kind") == "downbeat"
                        val path = Path().apply {
                            moveTo(x, (if (downbeat) radius else -radius) + y)
                            lineTo(x + radius, (if (downbeat) -radius else radius) + y)
                            lineTo(x - radius, (if (downbeat) -radius else radius) + y)
                            close()
                        }
                        drawPath(path, tint.copy(0.9f))
                    }
                }
            }
        }
        // The waveform is drawn only when the program has an envelope.
        if (envelope.isNotEmpty) {
            val sourceFrequency = program.timelineHopMs
            // The waveform band is at the top and 44dp high on a read-only timeline. In the editor
            // it is 70dp down and 24dp high when compact, and markerExtra+86dp down and 52dp high
            // otherwise.
            val amplitudeTop = if (!editable) 0f else (if (compact) 70.dp else (markerExtra + 86f).dp).toPx()
            val amplitudeHeight = if (!editable) 44.dp.toPx() else if (compact) 24.dp.toPx() else 52.dp.toPx()
            // Bars are indexed in source time, with each bar covering timelineHopMs*stride ms. For
            // example, with a 10ms hop, stride 4, sourceStartMs 2000 and offset 8000, the first
            // bar is 10000/40 = 250. Integer division rounds down. If startBar exceeds endBar, or
            // there are no bars (lastIndex -1), the loop draws nothing.
            val startBar = ((program.sourceStartMs + offset) / (sourceFrequency * waveformStride)).coerceAtLeast(0)
            val endBar = ((offset + window + program.sourceStartMs) / (sourceFrequency * waveformStride))
                .coerceAtMost(waveformBars.lastIndex)
            for (bar in startBar..endBar) {
                val sourceTime = bar * (sourceFrequency * waveformStride)
                val x = (sourceTime - program.sourceStartMs - offset) * pixelsPerMs
                val level = waveformBars[bar]
                if (x in 0f..size.width) {
                    // Each bar is a vertical line centred in the band with half-length
                    // level*0.425*height, so a level of 1 fills 85% of the band.
                    drawLine(tint.copy(0.62f), Offset(x, amplitudeTop + amplitudeHeight * 0.5f - level * amplitudeHeight * 0.425f), Offset(x, amplitudeTop + amplitudeHeight * 0.5f + level * amplitudeHeight * 0.425f), 1.dp.toPx())
                }
            }
        }
        // Clips entirely outside the window are skipped, and the edges of the rest are clamped to
        // the canvas.
        program.clips.forEach { clip ->
            if (clip.endMs <= offset || clip.startMs >= offset + window) return@forEach
            val left = ((clip.startMs - offset) * pixelsPerMs).coerceAtLeast(0f)
            val right = ((clip.endMs - offset) * pixelsPerMs).coerceAtMost(size.width)
            // Alpha is brightness*0.7+0.3, so a clip at brightness 0 still shows at 30%.
            // Subtracting 1px leaves a seam between touching clips, and the width stays at least
            // 1px.
            drawRect(Color(clip.color.rgb()).copy(clip.brightness.toFloat() * 0.7f + 0.3f), Offset(left, barTop), androidx.compose.ui.geometry.Size((right - left - 1f).coerceAtLeast(1f), barHeight))
            // A fade paints the end colour as a triangle rising from bottom-left to top-right. It
            // uses unclamped clip edges and is clipped to the visible part, so the slope stays
            // right when the clip runs off screen.
            if (clip.effect == StudioEffect.fade) {
                val fadePath = androidx.compose.ui.graphics.Path().apply {
                    moveTo((clip.startMs - offset) * pixelsPerMs, barTop + barHeight)
                    lineTo((clip.endMs - offset) * pixelsPerMs, barTop)
                    lineTo((clip.endMs - offset) * pixelsPerMs, barTop + barHeight)
                    close()
                }
                clipRect(left, barTop, right, barTop + barHeight) {
                    drawPath(fadePath, Color(clip.endColor.rgb()).copy(clip.brightness.toFloat() * 0.7f + 0.3f))
                }
            } else if (clip.effect == StudioEffect.breathe) {
                drawRect(Color(clip.endColor.rgb()).copy(clip.brightness.toFloat() * 0.7f + 0.3f), Offset(left, barHeight / 2 + barTop), androidx.compose.ui.geometry.Size((right - left - 1f).coerceAtLeast(1f), barHeight / 2))
            }
            // The selected clip gets a white 3px outline. Trim handles appear only when it is
            // wider than 12dp, 5dp wide (at most a fifth of the clip) and 22dp tall (at most 65%
            // of the bar).
            if (clip.id == selected) {
                drawRect(Color.White, Offset(left, barTop), androidx.compose.ui.geometry.Size((right - left).coerceAtLeast(1f), barHeight), style = androidx.compose.ui.graphics.drawscope.Stroke(3f))
                if (editable && right - left > 12.dp.toPx()) {
                    val handleWidth = min(5.dp.toPx(), (right - left) / 5)
                    val handleHeight = min(22.dp.toPx(), barHeight * 0.65f)
                    // Trim handles sit on the part of the clip inside the editing scope.
                    (if (editingScope == null) clip else StudioEditingScope.portion(clip, editingScope))?.let { part ->
                        val startX = (part.startMs - offset) * pixelsPerMs
                        val endX = (part.endMs - offset) * pixelsPerMs
                        // Each handle is drawn only when its edge is on screen, inset 2dp inside
                        // that edge.
                        if (startX in 0f..size.width) {
                            drawRoundRect(Color.White, Offset(startX + 2.dp.toPx(), (barHeight - handleHeight) / 2 + barTop), androidx.compose.ui.geometry.Size(handleWidth, handleHeight), CornerRadius(handleWidth / 2))
                        }
                        if (endX in 0f..size.width) {
                            drawRoundRect(Color.White, Offset(endX - 2.dp.toPx() - handleWidth, (barHeight - handleHeight) / 2 + barTop), androidx.compose.ui.geometry.Size(handleWidth, handleHeight), CornerRadius(handleWidth / 2))
                        }
                    }
                }
            }
            // A label needs 58dp for the selected clip, which shows its duration in seconds to one
            // decimal, and 35dp for others, which show the effect title. Subtracting half of
            // ascent plus descent centres the text vertically, and clipRect keeps it inside the
            // clip.
            if (editable && !markerMode && right - left > if (clip.id == selected) 58.dp.toPx() else 35.dp.toPx()) {
                val label = if (clip.id == selected) "%.1f 秒".format(clip.durationMs / 1000.0) else clip.effect.title
                val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = if (clip.id == selected) Color.White.toArgb() else ink.toArgb(); textSize = 11.sp.toPx(); textAlign = Paint.Align.CENTER }
                clipRect(left, barTop, right, barTop + barHeight) {
                    drawContext.canvas.nativeCanvas.drawText(label, (left + right) / 2, barTop + barHeight / 2 - (textPaint.ascent() + textPaint.descent()) / 2, textPaint)
                }
            }
        }
        if (editable && !markerMode) {
            // Transition handles between back-to-back clips that are not locked by a repeat group.
            program.clips.zipWithNext().forEach { (previous, next) ->
                val x = (next.startMs - offset) * pixelsPerMs
                // A handle shows only where clips touch exactly, the next clip is not a pulse, the
                // boundary is on screen, and it lies strictly inside the editing scope when there
                // is one.
                if (previous.endMs == next.startMs && next.effect != StudioEffect.pulse && x in 0f..size.width &&
                    (editingScope == null || next.startMs > editingScope.startMs && next.startMs < editingScope.endMs) &&
                    StudioRepeatGroups.locked(colorGroups, StudioRange(next.startMs, next.endMs)) == null
                ) {
                    // The width is the transition length capped at 5000ms and at the shorter of
                    // the two clips, but never under 18dp. For example, 800ms at 0.05 px/ms is
                    // 40px. A null transition counts as 0, so the handle takes the 18dp minimum.
                    val width = max(18.dp.toPx(), min(next.transitionInMs ?: 0, min(5000, min(previous.durationMs, next.durationMs))) * pixelsPerMs)
                    // A handle with a transition is strong at 65% alpha, and one without a
                    // transition is faint at 15%.
                    drawRoundRect(tint.copy(if ((next.transitionInMs ?: 0) > 0) 0.65f else 0.15f), Offset(x - width / 2, barTop), androidx.compose.ui.geometry.Size(width, 16.dp.toPx()), CornerRadius(4.dp.toPx()))
                    // A white double-headed arrow is drawn 8dp below the bar top, with 4dp arms
                    // and 2dp heads drawn for each direction.
                    val arrowY = 8.dp.toPx() + barTop
                    val arm = 4.dp.toPx()
                    val stroke = 1.dp.toPx()
                    drawLine(Color.White, Offset(x - arm, arrowY), Offset(x + arm, arrowY), stroke)
                    for (direction in listOf(-1, 1)) {
                        drawLine(Color.White, Offset(direction * arm + x, arrowY), Offset(direction * (arm - 2.dp.toPx()) + x, arrowY - 2.dp.toPx()), stroke)
                        drawLine(Color.White, Offset(direction * arm + x, arrowY), Offset(direction * (arm - 2.dp.toPx()) + x, 2.dp.toPx() + arrowY), stroke)
                    }
                }
            }
        }
        // The drag ghost is drawn after the clips so it covers the original, nearly opaque and
        // with a thick white outline.
        ghost.value?.let { clip ->
            val left = ((clip.startMs - offset) * pixelsPerMs).coerceAtLeast(0f)
            val right = ((clip.endMs - offset) * pixelsPerMs).coerceAtMost(size.width)
            if (right > left) {
                drawRect(Color(clip.color.rgb()).copy(0.9f), Offset(left, barTop), androidx.compose.ui.geometry.Size(right - left, barHeight))
                drawRect(Color.White, Offset(left, barTop), androidx.compose.ui.geometry.Size(right - left, barHeight), style = androidx.compose.ui.graphics.drawscope.Stroke(5f))
            }
        }
        // The colour ghost passed in by the caller is drawn the same way, slightly lighter and
        // with a thinner outline.
        colorGhost.value?.let { clip ->
            val left = ((clip.startMs - offset) * pixelsPerMs).coerceAtLeast(0f)
            val right = ((clip.endMs - offset) * pixelsPerMs).coerceAtMost(size.width)
            if (right > left) {
                drawRect(Color(clip.color.rgb()).copy(0.8f), Offset(left, barTop), androidx.compose.ui.geometry.Size(right - left, barHeight))
                drawRect(Color.White, Offset(left, barTop), androidx.compose.ui.geometry.Size(right - left, barHeight), style = androidx.compose.ui.graphics.drawscope.Stroke(4f))
            }
        }
        // The playhead is drawn last so it stays on top, running from the canvas top to the bottom
        // of the clip bar.
        val playhead = (position - offset) * pixelsPerMs
        if (playhead in 0f..size.width) {
            drawLine(tint, Offset(playhead, 0f), Offset(playhead, barTop + barHeight), 2.dp.toPx())
        }
        }
        // The slider appears only when zoomed in, with 1.01 tolerating float error. Its value
        // comes from the effective offset, so it also tracks a view that is following the
        // playhead. onInteractionStart fires only on the first change of each slider gesture,
        // because scrolling stays true until onValueChangeFinished.
        if (editable && zoom.floatValue > 1.01f) {
            IosSlider(
                value = offset / max(program.durationMs - window, 1).toFloat(),
                onValueChange = {
                    if (!scrolling.value) onInteractionStart()
                    scrolling.value = true
                    manualViewport.value = true
                    scroll.floatValue = it
                },
                valueRange = 0f..1f,
                onValueChangeFinished = { scrolling.value = false },
                enabled = interactionEnabled,
                modifier = Modifier.fillMaxWidth().height(24.dp).semantics { contentDescription = "移动时间轴可见范围" },
            )
        }
    }
    }
}

/**
 * The music and light timeline: waveform, clips and playhead, with markers, zoom, undo and redo
 * when [editable]. A tap seeks (and picks the clip or marker under it), a drag of the selected
 * clip moves it and hands the moved clip to [onEdit], any other drag scrolls a zoomed view.
 * While playing, the view follows the playhead until the user moves it.
 */
@Composable
fun StudioTimeline(
    program: StudioProgram,
    position: Int,
    selected: String?,
    editable: Boolean,
    onSeek: (Int) -> Unit,
    onMarker: (String) -> Unit,
    onClip: (String) -> Unit,
    playing: Boolean = false,
    compact: Boolean = false,
    interactionEnabled: Boolean = true,
    editingScope: StudioRange? = null,
    markerMode: Boolean = false,
    markerFilter: String = "",
    selectedMarker: String? = null,
    separateMarkerRows: Boolean = false,
    colorGhost: StudioClip? = null,
    canUndo: Boolean = false,
    onUndo: () -> Unit = {},
    canRedo: Boolean = false,
    onRedo: () -> Unit = {},
    onEdit: (StudioClip) -> Unit = {},
    onInteractionStart: () -> Unit = {},
) {
    // Zoom factor, scroll fraction (0..1 of the scrollable range) and manualViewport survive
    // recomposition and are shared with the content holder and changeZoom.
    val zoom = remember { mutableFloatStateOf(1f) }
    val scroll = remember { mutableFloatStateOf(0f) }
    val manualViewport = remember { mutableStateOf(false) }
    // Playback that starts again follows the playhead.
    LaunchedEffect(playing) { if (playing) manualViewport.value = false }
    // For example, a 60000ms program at zoom 2.25 has a window of 26666ms. The clamp keeps the
    // window in 1..duration, so a zero-length program still gets a window of 1.
    val window = (program.durationMs / zoom.floatValue).toInt().coerceIn(1, program.durationMs.coerceAtLeast(1))
    // While playing and not moved by the user, the view is centred on the playhead. Otherwise
    // scroll picks the offset: for example, scroll 0.5 over 60000-26666 gives 16667.
    val offset = if (playing && !manualViewport.value) {
        studioCenteredOffset(program.durationMs, window, position)
    } else {
        (scroll.floatValue * (program.durationMs - window).coerceAtLeast(0)).roundToInt()
    }
    // track and visibleTrack are filled by the canvas after layout, so on the first composition
    // the track width is still zero.
    val track = remember { mutableStateOf(Rect.Zero) }
    val visibleTrack = remember { mutableStateOf(Rect.Zero) }
    val envelope = program.timelineEnvelope
    // The stride depends on the window and the canvas width from the last layout.
    val waveformStride = studioWaveformStride(program.timelineHopMs, window, track.value.width)
    // Waveform bars are rebuilt only when the envelope or the stride changes.
    val waveformBars = remember(envelope, waveformStride) { studioWaveformBars(envelope, waveformStride) }
    // Markers are resolved once per program and filter, and an empty filter keeps every kind.
    val markers = remember(program, markerFilter) {
        StudioShareCodec.resolvedMarkers(program).filter { markerFilter.isEmpty() || string(it, "kind") == markerFilter }
    }
    // Four marker rows of 48dp when the kinds are parted, else one.
    val markerExtra = if (separateMarkerRows) 144f else 0f
    // Canvas heights are in dp. The full editor grows by markerExtra when marker kinds are
    // separated.
    val canvasHeight = when {
        !editable -> 72f
        compact -> 140f
        else -> markerExtra + 210f
    }
    // The clip bar lies under the waveform band.
    val barTop = when {
        !editable -> 48f
        compact -> 100f
        else -> markerExtra + 146f
    }
    // The layers stack inside the canvas. Editor: waveform ends at markerExtra+138dp, bar from
    // +146dp to +202dp of +210dp. Compact: 94dp, then 100..140dp. Read-only: 44dp, then 48..72dp.
    val barHeight = when {
        !editable -> 24f
        compact -> 40f
        else -> 56f
    }
    // A null selection is passed on as an empty id.
    val selectedId = selected.orEmpty()
    // A new holder is built on every composition and invoked at once. The bar position is passed
    // as fractions of the canvas height so gesture code can rebuild it from pixel sizes.
    StudioTimelineContent(
        editable = editable,
        compact = compact,
        canvasHeight = canvasHeight,
        program = program,
        interactionEnabled = interactionEnabled,
        editingScope = editingScope,
        markerMode = markerMode,
        markerFilter = markerFilter,
        selectedMarker = selectedMarker.orEmpty(),
        currentOffset = rememberUpdatedState(offset),
        currentWindow = rememberUpdatedState(window),
        currentStart = rememberUpdatedState(onInteractionStart),
        separateMarkerRows = separateMarkerRows,
        markers = markers,
        onSelectMarker = onMarker,
        onSeek = onSeek,
        onSelect = onClip,
        clipDrag = remember { mutableStateOf(null) },
        currentInteraction = rememberUpdatedState(interactionEnabled),
        barTopFraction = barTop / canvasHeight,
        barHeightFraction = barHeight / canvasHeight,
        currentProgram = rememberUpdatedState(program),
        currentScope = rememberUpdatedState(editingScope),
        scroll = scroll,
        manualViewport = manualViewport,
        draggingClip = remember { mutableStateOf(false) },
        currentSelected = rememberUpdatedState(selectedId),
        currentMarkers = rememberUpdatedState(markers),
        ghost = remember { mutableStateOf(null) },
        currentSelect = rememberUpdatedState(onClip),
        currentPosition = rememberUpdatedState(position),
        currentSnapping = rememberUpdatedState(true),
        currentEdit = rememberUpdatedState(onEdit),
        window = window,
        tint = MaterialTheme.colorScheme.primary,
        markerExtra = markerExtra,
        ink = MaterialTheme.colorScheme.onSurface,
        offset = offset,
        envelope = envelope,
        waveformStride = waveformStride,
        waveformBars = waveformBars,
        selected = selectedId,
        colorGroups = StudioRepeatGroups.groups(program),
        colorGhost = remember(colorGhost) { mutableStateOf(colorGhost) },
        position = position,
        scrolling = remember { mutableStateOf(false) },
        onInteractionStart = onInteractionStart,
        canUndo = canUndo,
        onUndo = onUndo,
        canRedo = canRedo,
        onRedo = onRedo,
        snapping = remember { mutableStateOf(true) },
        playing = playing,
        zoom = zoom,
        track = track,
        visibleTrack = visibleTrack,
    )()
}

/**
 * Zooms the timeline to [value] (1 shows the whole program) around the middle of the view; while
 * playing, the view follows the playhead again.
 */
internal fun changeZoom(
    program: StudioProgram,
    window: Int,
    offset: Int,
    playing: Boolean,
    scroll: MutableFloatState,
    manualViewport: MutableState<Boolean>,
    zoom: MutableFloatState,
    value: Float,
) {
    // Uses the same window formula as StudioTimeline. studioZoomScroll turns the old window and
    // offset into a scroll fraction for the new window. For example, zooming a 60000ms program
    // from 1 to 1.5 gives a 40000ms window.
    val next = (program.durationMs / value).toInt().coerceIn(1, program.durationMs.coerceAtLeast(1))
    scroll.floatValue = studioZoomScroll(program.durationMs, window, offset, next)
    // While playing, zooming returns control to playhead following.
    if (playing) manualViewport.value = false
    zoom.floatValue = value
}

/** A small tool of the marker timeline's bar: a glyph with its description, lit while [checked]. */
@Composable
internal fun StudioMarkerTool(kind: String, description: String, enabled: Boolean, onClick: () -> Unit, checked: Boolean = false) {
    // Maps the kind to a one-character glyph, and any other kind is shown as its own text.
    val glyph = when (kind) {
        "undo" -> "↶"
        "redo" -> "↷"
        "snap" -> "⊹"
        "minus" -> "−"
        "plus" -> "+"
        else -> kind
    }
    // A checked tool gets a 16% primary container, and an unchecked one stays transparent.
    val colors = MaterialTheme.colorScheme
    TextButton(
        onClick,
        Modifier.size(32.dp).semantics { contentDescription = description },
        enabled = enabled,
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.textButtonColors(containerColor = if (checked) colors.primary.copy(alpha = .16f) else Color.Transparent),
        contentPadding = PaddingValues(0.dp),
    ) { Text(glyph, fontSize = 17.sp) }
}

/** A tool of the clip editing row: its word under a tinted mark, lit while [checked]. */
@Composable
internal fun StudioEditTool(kind: String, title: String, enabled: Boolean = true, checked: Boolean = false, onClick: () -> Unit) {
    // Shows the title as text, semibold and on a 16% primary container while checked, and uses the
    // title as the accessibility description.
    val colors = MaterialTheme.colorScheme
    TextButton(
        onClick,
        Modifier.semantics { contentDescription = title },
        enabled = enabled,
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.textButtonColors(containerColor = if (checked) colors.primary.copy(alpha = .16f) else Color.Transparent),
        contentPadding = PaddingValues(horizontal = 6.dp, vertical = 4.dp),
    ) { Text(title, fontSize = 12.sp, fontWeight = if (checked) FontWeight.SemiBold else FontWeight.Normal) }
}
