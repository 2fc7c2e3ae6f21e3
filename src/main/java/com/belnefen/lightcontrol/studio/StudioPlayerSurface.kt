/*
 * Builds the Compose player screen for a light program: a top bar, a playlist summary button and
 * one lazy list that stacks the stage, the controls, the device section, the queue header and the
 * queue rows. Every action leaves through a callback, and the screen keeps only its own list
 * scroll state, coroutine scope and a stable select lambda. Frame and position arrive as lambdas
 * and are invoked only where they are used: the status dot, progress slider and effect label call
 * them during composition, and the playhead calls them inside its draw block. The light track
 * combines a cached drawing of clip rectangles with a separate playhead canvas, and turns taps,
 * drags and accessibility progress requests into millisecond seeks clamped to the program
 * duration. The queue parts and the card share the same fill, border and 24dp radius, so they look
 * like one group.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnefen.lightcontrol.R
import com.belnefen.lightcontrol.ui.components.IosSlider
import kotlinx.coroutines.launch

/**
 * Top-level screen composable. `program` may be null while the library loads or when nothing is
 * selected, and `queue` may be empty; both cases fall back to placeholder text or hidden sections
 * below.
 */
@Composable
fun StudioPlayerSurface(
    program: StudioProgram?,
    queue: List<StudioProgram>,
    frame: () -> StudioFrame,
    position: () -> Int,
    playing: Boolean,
    hasAudio: Boolean,
    busy: Boolean,
    followsMusic: Boolean,
    deviceReady: Boolean,
    deviceName: String,
    mode: Int,
    artwork: ImageBitmap?,
    outputActive: Boolean,
    libraryLoaded: Boolean,
    preparationError: String?,
    onRetryPreparation: () -> Unit,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    onPlay: () -> Unit,
    onSeek: (Int) -> Unit,
    onStep: (Int) -> Unit,
    onSelect: (StudioProgram) -> Unit,
    onFollow: (Boolean) -> Unit,
    onChooseDevices: () -> Unit,
    onMode: (Int) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val textOne = colors.onBackground
    val textTwo = textOne.copy(0.6f)
    // A background luminance of 0.3 or more counts as a light theme and picks the pale base color.
    // A white background, with luminance 1, picks the pale one, and a near-black one picks the
    // dark one.
    val light = colors.background.luminance() >= 0.3f
    val topColor = if (light) Color(0xFFFAF8FD) else Color(0xFF0E0A16)
    // Together with `selectQueueItem`, this gives the rows one lambda instance that lasts across
    // recompositions but still calls the latest `onSelect`.
    val currentSelect by rememberUpdatedState(onSelect)
    val queueListState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()
    val selectQueueItem = remember { { item: StudioProgram -> currentSelect(item) } }
    // Repeated programs get an occurrence suffix so the lazy list keys stay unique.
    val queueItemKeys = remember(queue) {
        // Counts how often each id has been seen so far, so the ids [a, b, a] give the keys "a:0",
        // "b:0" and "a:1". The list is rebuilt only when `queue` changes, and it always has the
        // same length as `queue`, which the index lookup in `itemsIndexed` relies on.
        val seen = mutableMapOf<Any, Int>()
        queue.map { item ->
            val occurrence = seen[item.id] ?: 0
            seen[item.id] = occurrence + 1
            "${item.id}:$occurrence"
        }
    }

    // The solid `topColor` is painted first and the faint primary gradient over it. Both
    // backgrounds come before `safeDrawingPadding`, so they fill the area under the system bars
    // while the content is inset.
    Column(
        Modifier
            .fillMaxSize()
            .background(topColor)
            .background(
                Brush.linearGradient(
                    listOf(
                        colors.primary.copy(0.03f),
                        colors.primary.copy(0.1f),
                        colors.primary.copy(0.035f),
                    ),
                ),
            )
            .safeDrawingPadding(),
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(52.dp)
                .padding(horizontal = 16.dp),
        ) {
            // The button is a 44dp touch target around a 20dp drawn chevron, with its padding
            // removed so the icon stays centered.
            TextButton(
                onBack,
                Modifier
                    .align(Alignment.CenterStart)
                    .size(44.dp),
                contentPadding = PaddingValues(0.dp),
            ) {
                val returnLabel = "返回百宝箱"
                Canvas(Modifier.size(20.dp).semantics { contentDescription = returnLabel }) {
                    // A left-pointing chevron whose tip sits at 30% of the width and whose arms
                    // end at 15% and 85% of the height.
                    val arrow = Path().apply {
                        moveTo(size.width * .65f, size.height * .15f)
                        lineTo(size.width * .30f, size.height * .50f)
                        lineTo(size.width * .65f, size.height * .85f)
                    }
                    drawPath(
                        arrow,
                        colors.primary,
                        style = Stroke(
                            2.dp.toPx(),
                            cap = StrokeCap.Round,
                            join = StrokeJoin.Round,
                        ),
                    )
                }
            }
            Text(
                "灯光唱片机",
                Modifier.align(Alignment.Center),
                color = textOne,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Editing is disabled while `busy` is true.
            TextButton(
                onEdit,
                Modifier.align(Alignment.CenterEnd),
                enabled = !busy,
                contentPadding = PaddingValues(0.dp),
                content = { Icon("slider") },
            )
        }

        // The click launches `scrollToProgram` in the remembered coroutine scope, so the list can
        // be moved from a plain click callback.
        TextButton(
            {
                coroutineScope.launch {
                    queueListState.scrollToProgram(program, libraryLoaded)
                }
            },
            Modifier
                .fillMaxWidth()
                .heightIn(min = 40.dp)
                .padding(horizontal = 14.dp),
        ) {
            Text(
                "播放列表 · ${queue.size} 首",
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.width(12.dp))
            // Shows the first queued title, or a fallback label when the queue is empty. Weight 1
            // lets it take the row's spare width, and one line keeps the row height fixed.
            Text(
                queue.firstOrNull()?.title ?: "查看节目",
                Modifier.weight(1f),
                textTwo,
                fontSize = 12.sp,
                maxLines = 1,
            )
            Text("⌄")
        }

        // Weight 1 gives the list all the height left below the 52dp bar and the playlist row.
        LazyColumn(
            Modifier
                .weight(1f)
                .fillMaxWidth(),
            state = queueListState,
            contentPadding = PaddingValues(
                start = 22.dp,
                top = 8.dp,
                end = 22.dp,
                bottom = 24.dp,
            ),
        ) {
            // The stage is always the first item, under a fixed key that cannot clash with the
            // "id:n" queue keys.
            item(key = "player-stage") {
                StudioPlayerItemContent(
                    program, libraryLoaded, queue, textOne, textTwo, onEdit, frame,
                    position, playing, hasAudio, busy, onPlay, artwork, preparationError,
                )
            }

            // Controls and the device section are hidden only when the library has loaded and no
            // program is selected.
            if (program != null || !libraryLoaded) {
                item(key = "player-controls") {
                    PlayerControls(
                        program, position, onSeek, hasAudio, busy, textTwo, colors,
                        queue, onStep, onPlay, playing,
                    )
                }

                item(key = "device-follow") {
                    DeviceFollow(
                        deviceReady, outputActive, deviceName, colors, onChooseDevices,
                        busy, followsMusic, onFollow,
                    )
                }
            }

            // The header and rows are always present. All rows share one content type so their
            // compositions can be reused while scrolling.
            item(key = "queue-header") {
                QueueHeader(queue, libraryLoaded, preparationError, textTwo, onRetryPreparation, busy, mode, onMode)
            }
            itemsIndexed(
                queue,
                key = { index, _ -> queueItemKeys[index] },
                contentType = { _, _ -> "program" },
            ) { index, item ->
                QueueItem(queue, queue, program, playing, busy, selectQueueItem, index, item)
            }
        }
    }
}

@Composable
private fun Icon(kind: String) {
    val colors = MaterialTheme.colorScheme
    val description = stringResource(R.string.icon_open_mixer)
    Canvas(Modifier.size(20.dp).semantics { contentDescription = description }) {
        // Row 0 sits at 25% of the height, row 1 at 50% and row 2 at 75%. Each knob is a thick
        // vertical stroke 15% of the height above and below its line, placed at 72%, 34% and 55%
        // of the width.
        repeat(3) { row ->
            val y = size.height * (.25f + row * .25f)
            drawLine(colors.primary, Offset(size.width * .10f, y), Offset(size.width * .90f, y), strokeWidth = 1.dp.toPx())
            val x = size.width * listOf(.72f, .34f, .55f)[row]
            drawLine(
                colors.primary,
                Offset(x, y - size.height * .15f),
                Offset(x, y + size.height * .15f),
                strokeWidth = 3.dp.toPx(),
                cap = StrokeCap.Round,
            )
        }
    }
}

@Composable
internal fun StudioPlayerQueueRow(
    item: StudioProgram,
    selected: Boolean,
    playing: Boolean,
    busy: Boolean,
    onSelect: (StudioProgram) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val textTwo = colors.onBackground.copy(0.6f)

    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(
                if (selected) {
                    colors.primary.copy(0.09f)
                } else {
                    Color.Transparent
                },
            )
            .clickable(
                enabled = !busy,
                onClick = { onSelect(item) },
            )
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            if (playing) "≋" else "♪",
            Modifier.width(38.dp),
            color = colors.primary,
            fontSize = 25.sp,
            textAlign = TextAlign.Center,
        )
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            Text(
                item.title,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
            )
            // The artist line is left out when it is blank, so such rows are one line shorter.
            if (item.artist.isNotBlank()) {
                Text(item.artist, color = textTwo, fontSize = 12.sp)
            }
        }
        Text(studioDisplayTime(item.durationMs), color = textTwo, fontSize = 12.sp)
    }
}

@Composable
internal fun StudioPlayerStatus(
    readFrame: () -> StudioFrame,
    playing: Boolean,
    muted: Color,
) {
    val current = readFrame()
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The dot's alpha is the frame brightness clamped to 0.15..1. A brightness of 0 still
        // leaves a faint dot at alpha 0.15, and values above 1 stay fully opaque.
        Box(
            Modifier
                .size(10.dp)
                .background(
                    Color(current.color.rgb()).copy(current.brightness.toFloat().coerceIn(.15f, 1f)),
                    CircleShape,
                ),
        )
        Text(if (playing) "正在播放" else "准备播放", color = muted, fontSize = 12.sp)
    }
}

@Composable
internal fun StudioPlayerProgress(
    program: StudioProgram?,
    readPosition: () -> Int,
    enabled: Boolean,
    muted: Color,
    onSeek: (Int) -> Unit,
) {
    val value = readPosition()
    // Falls back to 1 when there is no program. Together with `coerceAtLeast(1)`, this keeps the
    // slider range from being empty: a zero duration gives the range 0..1.
    val duration = program?.durationMs ?: 1
    Column {
        // The slider reports floats, and the value is truncated to whole milliseconds before
        // `onSeek`. The slider is disabled without a program even if `enabled` is true.
        IosSlider(
            value = value.toFloat(),
            onValueChange = { onSeek(it.toInt()) },
            enabled = enabled && program != null,
            valueRange = 0f..duration.coerceAtLeast(1).toFloat(),
        )
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
            Text(if (program == null) "--:--" else studioDisplayTime(value), color = muted, fontSize = 12.sp)
            Text(program?.durationMs?.let { studioDisplayTime(it) } ?: "--:--", color = muted, fontSize = 12.sp)
        }
    }
}

@Composable
private fun StudioPlayerActiveEffect(
    program: StudioProgram,
    readPosition: () -> Int,
    color: Color,
) {
    val current = readPosition()
    // Clip ranges are half-open, so with clips at 0–1000 and 1000–2000 a position of 1000 matches
    // the second clip. When ranges overlap, the first clip in list order wins.
    val clip = program.clips.firstOrNull { it.startMs <= current && current < it.endMs }
    Text(clip?.effect?.title ?: "灯光间歇", color = color, fontSize = 11.sp)
}

@Composable
internal fun StudioPlayerQueuePart(
    first: Boolean = false,
    last: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    val fill = MaterialTheme.colorScheme.surface.copy(.72f)
    val border = MaterialTheme.colorScheme.surface.copy(.85f)
    // Default content color is derived from the translucent surface fill, so text inside contrasts
    // with it.
    CompositionLocalProvider(LocalContentColor provides contentColorFor(fill)) {
        Column(
            Modifier
                .fillMaxWidth()
                .drawBehind {
                    val radius = 24.dp.toPx()
                    // The half-dp inset keeps the stroke inside the bounds, and the border radius
                    // is reduced by the inset so it stays concentric with the fill.
                    val inset = .5.dp.toPx()
                    // Inner edges extend past the part so only the outer corners of the group are rounded.
                    val top = if (first) 0f else -radius
                    // Take a middle part 100px tall with a 24px radius: top is -24 and bottom is
                    // 124, so the extent height is 148. `clipRect` then cuts the drawing to
                    // 0..100, which hides the rounded corners. The `coerceAtLeast(0f)` calls stop
                    // a negative size if the part measures near zero.
                    var bottom = size.height
                    if (!last) {
                        bottom += radius
                    }
                    val extent = Size(size.width, (bottom - top).coerceAtLeast(0f))
                    clipRect {
                        drawRoundRect(fill, Offset(0f, top), extent, CornerRadius(radius, radius))
                        drawRoundRect(
                            border,
                            Offset(inset, top + inset),
                            Size(
                                (extent.width - inset * 2).coerceAtLeast(0f),
                                (extent.height - 2 * inset).coerceAtLeast(0f),
                            ),
                            CornerRadius(radius - inset, radius - inset),
                            style = Stroke(1.dp.toPx()),
                        )
                    }
                }
                .padding(
                    start = 18.dp,
                    top = if (first) 18.dp else 0.dp,
                    end = 18.dp,
                    bottom = if (last) 18.dp else 12.dp,
                ),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
    }
}

@Composable
internal fun StudioPlayerLightTrack(
    program: StudioProgram,
    position: () -> Int,
    onSeek: (Int) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // Gesture and semantics handlers outlive recompositions, so they read the latest `onSeek`
    // through this state.
    val seek by rememberUpdatedState(onSeek)
    // The playhead is drawn by a lambda that calls `position()` at draw time. It is rebuilt only
    // when the program, the primary color or the position reader changes.
    val playhead = remember(program, colors.primary, position) {
        { scope: DrawScope ->
            with(scope) {
                // Scale is pixels per millisecond. With a width of 300px and a duration of 60000ms
                // it is 0.005, so a position of 30000 gives x = 150. The clamp keeps the line
                // inside the track when the position exceeds the duration.
                val scale = size.width / program.durationMs.coerceAtLeast(1)
                val x = (position().toFloat() * scale).coerceIn(0f, size.width)
                drawLine(
                    colors.primary,
                    Offset(x, 0f),
                    Offset(x, size.height),
                    strokeWidth = 2.dp.toPx(),
                )
                // A small dot 3dp from the top marks the head of the line.
                drawCircle(
                    colors.primary,
                    radius = 3.dp.toPx(),
                    center = Offset(x, 3.dp.toPx()),
                )
            }
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
            Text("灯光轨道", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            StudioPlayerActiveEffect(
                program, position, MaterialTheme.colorScheme.onBackground.copy(.6f),
            )
        }
        Box(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp)
                .height(32.dp)
                .clip(RoundedCornerShape(7.dp))
                .background(colors.primary.copy(.06f))
                .semantics {
                    contentDescription = "灯光轨道，与音乐同步"
                    progressBarRangeInfo = ProgressBarRangeInfo(
                        position().toFloat(),
                        0f..program.durationMs.toFloat(),
                    )
                    setProgress { progress ->
                        seek(progress.toInt().coerceIn(0, program.durationMs))
                        true
                    }
                }
                .pointerInput(program) {
                    detectTapGestures { offset ->
                        seek((offset.x / size.width * program.durationMs).toInt().coerceIn(0, program.durationMs))
                    }
                }
                .pointerInput(program) {
                    // Each change is consumed so the enclosing scrolling list does not also react
                    // to the drag. Every move seeks, and positions dragged past either end clamp
                    // to 0 or the duration.
                    detectDragGestures { change, _ ->
                        change.consume()
                        seek((change.position.x / size.width * program.durationMs).toInt().coerceIn(0, program.durationMs))
                    }
                },
        ) {
            // The static clip layer is drawn first and the playhead canvas is stacked above it.
            StudioPlayerStaticLightTrack(program, Modifier.matchParentSize())
            Canvas(Modifier.matchParentSize(), onDraw = playhead)
        }
    }
}

@Composable
private fun StudioPlayerStaticLightTrack(
    program: StudioProgram,
    modifier: Modifier,
) {
    // Clip paints are built once per size and program; only the drawing repeats.
    val staticDrawing = remember(program) {
        Modifier.drawWithCache {
            // Uses the same pixels-per-millisecond scale as the playhead, so clip edges and the
            // playhead line up.
            val scale = size.width / program.durationMs.coerceAtLeast(1)
            val paints = program.clips.map { clip ->
                val left = clip.startMs * scale
                // A minimum width of half a pixel keeps very short clips visible on long programs.
                val width = (clip.durationMs * scale).coerceAtLeast(.5f)
                // The alpha comes from the clip brightness clamped to 0.12..1, so dim clips still
                // show.
                val start = Color(clip.color.rgb()).copy(clip.brightness.toFloat().coerceIn(.12f, 1f))
                // Fade clips run a gradient from their color to `endColor`, using the same alpha.
                // Every other effect is painted as a flat color.
                val end = if (clip.effect == StudioEffect.fade) {
                    Color(clip.endColor.rgb()).copy(start.alpha)
                } else {
                    start
                }
                StudioTrackPaint(
                    Brush.horizontalGradient(listOf(start, end), left, left + width),
                    Offset(left, 0f),
                    Size(width, size.height),
                )
            }
            onDrawBehind {
                paints.forEach { paint ->
                    drawRect(paint.brush, paint.offset, paint.size)
                }
            }
        }
    }
    // `graphicsLayer()` gives the cached track a drawing layer of its own, beneath the playhead
    // canvas drawn on top.
    Box(modifier.graphicsLayer().then(staticDrawing))
}

@Composable
internal fun StudioPlayerCard(
    content: @Composable ColumnScope.() -> Unit,
) {
    Surface(
        shape = RoundedCornerShape(24.dp),
        color = MaterialTheme.colorScheme.surface.copy(.72f),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.surface.copy(.85f)),
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
    }
}

@Composable
internal fun StudioTrackStep(
    forward: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val color = MaterialTheme.colorScheme.primary.copy(if (enabled) 1f else .3f)
    val name = if (forward) "下一首" else "上一首"
    Box(
        Modifier
            .size(52.dp)
            .clip(CircleShape)
            .clickable(enabled = enabled, onClick = onClick)
            .semantics { contentDescription = name },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.size(24.dp)) {
            // Mirrors x for the backward arrow. Forward puts the triangle tip at 70% of the width
            // and the bar at 82%, while backward puts them at 30% and 18%.
            fun x(value: Float) = size.width * if (forward) value else 1 - value
            drawPath(
                Path().apply {
                    moveTo(x(.15f), size.height * .16f)
                    lineTo(x(.70f), size.height * .50f)
                    lineTo(x(.15f), size.height * .84f)
                    close()
                },
                color,
            )
            drawLine(
                color,
                Offset(x(.82f), size.height * .17f),
                Offset(x(.82f), size.height * .83f),
                strokeWidth = 3.dp.toPx(),
                cap = StrokeCap.Round,
            )
        }
    }
}

/** The player's light output: the device to play on, and whether the lights follow the music. */
@Composable
internal fun DeviceFollow(
    deviceReady: Boolean,
    outputActive: Boolean,
    deviceName: String,
    colors: ColorScheme,
    onChooseDevices: () -> Unit,
    busy: Boolean,
    followsMusic: Boolean,
    onFollow: (Boolean) -> Unit,
) {
    Column(Modifier.padding(top = 20.dp, bottom = 20.dp)) {
        StudioPlayerCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text("同步设备", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        when {
                            !deviceReady -> "未连接设备"
                            outputActive -> "$deviceName · 灯光同步中"
                            else -> deviceName
                        },
                        color = colors.onBackground.copy(.6f),
                        fontSize = 12.sp,
                        maxLines = 1,
                    )
                }
                TextButton(onChooseDevices, enabled = !busy) { Text("选择设备") }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("随音乐播放灯光", Modifier.weight(1f), fontSize = 15.sp)
                Switch(followsMusic, onFollow, enabled = !busy)
            }
        }
    }
}
