/*
 * Draws the light-show studio preview screen as a stateless composable: every value it shows
 * arrives as a parameter, and each user action is passed out through a callback. The only state
 * kept here is scroll position. The layout runs top to bottom: a fixed top bar with a share
 * button, then a scrolling column of action rows and cards, then a bottom bar pinned below it. The
 * cards show the program summary, the per-light colour preview for the current frame, the timeline
 * with transport controls, and the palette. While busy is true, most controls are disabled so no
 * new action starts during work in progress.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnefen.lightcontrol.IosTopBar

/**
 * The controls here pass position and program.durationMs to studioDisplayTime and step seeks by
 * 10000 with 10-second labels, so both are treated as milliseconds. The count stepper keeps count
 * between 1 and 10. frame.colors is read by light index, one entry per preview bar.
 */
@Composable
fun StudioPreviewSurface(
    program: StudioProgram,
    frame: StudioFrame,
    position: Int,
    playing: Boolean,
    busy: Boolean,
    hasAudio: Boolean,
    followsMusic: Boolean,
    deviceReady: Boolean,
    count: Int,
    artwork: ImageBitmap?,
    canUndo: Boolean,
    canRedo: Boolean,
    onBack: () -> Unit,
    onShare: () -> Unit,
    onRename: () -> Unit,
    onLibrary: () -> Unit,
    onRepeats: () -> Unit,
    onRegenerate: () -> Unit,
    onMarkers: () -> Unit,
    onAssociate: () -> Unit,
    onMetadata: () -> Unit,
    onCount: (Int) -> Unit,
    onFullPreview: () -> Unit,
    onSeek: (Int) -> Unit,
    onPlay: () -> Unit,
    onFineEdit: () -> Unit,
    onPalette: (String) -> Unit,
    onUndo: () -> Unit,
    onRedo: () -> Unit,
    onCalibration: () -> Unit,
    onFollow: () -> Unit,
    onDevices: () -> Unit,
) {
    // mist is onBackground at 60% alpha and is used for all secondary text. The theme counts as
    // dark when the background luminance is below .30; a black background, with luminance 0, picks
    // the dark base colour.
    val colors = MaterialTheme.colorScheme
    val mist = colors.onBackground.copy(.60f)
    val darkTheme = colors.background.luminance() < .30f
    // The backgrounds are painted in order, so the opaque base colour lies under the translucent
    // primary gradient. safeDrawingPadding comes after both, so the colour reaches under the
    // system bars while the content is inset.
    Column(
        Modifier
            .fillMaxSize()
            .background(if (darkTheme) Color(0xFF0E0A16) else Color(0xFFFAF8FD))
            .background(
                Brush.linearGradient(
                    listOf(
                        colors.primary.copy(.03f),
                        colors.primary.copy(.10f),
                        colors.primary.copy(.035f),
                    ),
                ),
            )
            .safeDrawingPadding(),
    ) {
        // The share button sits in the same Box as the top bar and is aligned to its end, so it
        // overlays the bar's right side.
        Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            IosTopBar("灯光预览", onBack)
            IconButton(onShare, Modifier.align(Alignment.CenterEnd), enabled = !busy) {
                StudioSymbol("upload", colors.primary, description = "分享节目")
            }
        }
        // weight(1f) gives this scroll column all height left over, which keeps the bottom bar
        // pinned below it. verticalScroll comes before padding, so the padding scrolls with the
        // content.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(top = 8.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                StudioPreviewAction(
                    title = "重复段落",
                    modifier = Modifier.weight(1f),
                    enabled = !busy,
                    onClick = onRepeats,
                    symbol = "repeat",
                )
                // Regenerate needs something to work from: either attached audio, or a program
                // JSON whose "analysis" entry is not null.
                StudioPreviewAction(
                    title = "重新生成",
                    modifier = Modifier.weight(1f),
                    enabled = !busy && (hasAudio || !program.json().isNull("analysis")),
                    onClick = onRegenerate,
                    symbol = "refresh",
                )
                StudioPreviewAction(
                    title = "音乐标记",
                    modifier = Modifier.weight(1f),
                    enabled = !busy,
                    onClick = onMarkers,
                    symbol = "flag",
                )
            }

            StudioPreviewCard {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Box(
                        Modifier.size(40.dp).background(colors.primary, RoundedCornerShape(13.dp)),
                        contentAlignment = Alignment.Center
                    ) { Text("♪", color = Color.White, fontSize = 25.sp) }
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Text(program.title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                        // The stored "generationComplexity" string is matched against the enum
                        // constant names. When nothing matches, complexity is null and the summary
                        // falls back to "原有编排".
                        val complexity = StudioComplexity.entries.firstOrNull {
                            it.name == program.json().optString("generationComplexity")
                        }
                        // The summary reads as duration, complexity title and clip count joined by
                        // dots, for example "3:00 · <title> · 12段" if studioDisplayTime formats
                        // that way.
                        Text(
                            "${studioDisplayTime(program.durationMs)} · ${complexity?.title ?: "原有编排"} · ${program.clips.size}段",
                            color = mist, fontSize = 12.sp
                        )
                    }
                    StudioPreviewAction(
                        title = "改名",
                        modifier = Modifier.widthIn(min = 66.dp),
                        enabled = !busy,
                        onClick = onRename,
                        symbol = "pencil",
                    )
                }
            }

            // The association action appears only when no audio is attached; once audio exists, it
            // is gone from this screen.
            if (!hasAudio) {
                StudioPreviewAction(
                    title = "关联自己的音乐或录屏",
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    onClick = onAssociate,
                )
            }

            StudioPreviewCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("屏幕预览", Modifier.weight(1f), color = colors.primary, fontSize = 12.sp)
                    // The stepper bounds the count: minus is disabled at 1 and plus at 10, so
                    // these buttons only ever send onCount values from 1 to 10. At count 2, minus
                    // sends 1; at count 10, plus is disabled.
                    TextButton(
                        onClick = { onCount(count - 1) },
                        modifier = Modifier.size(48.dp),
                        enabled = count > 1,
                        contentPadding = PaddingValues(0.dp),
                    ) {
                        Text("-", fontSize = 16.sp)
                    }
                    Text("$count 支", fontSize = 12.sp)
                    TextButton(
                        onClick = { onCount(count + 1) },
                        modifier = Modifier.size(48.dp),
                        enabled = count < 10,
                        contentPadding = PaddingValues(0.dp),
                    ) {
                        Text("+", fontSize = 16.sp)
                    }
                }
                // Tapping anywhere in the 100dp preview area opens the full preview. The artwork
                // is drawn first, cropped to the rounded box, so the light bars paint over it.
                BoxWithConstraints(Modifier.fillMaxWidth().height(100.dp).clickable(onClick = onFullPreview)) {
                    if (artwork != null) {
                        Image(
                            artwork,
                            null,
                            Modifier.matchParentSize().clip(RoundedCornerShape(18.dp)),
                            contentScale = ContentScale.Crop
                        )
                    }
                    // One bar per light, coloured from the current frame
                    val w1 = maxWidth / count.coerceAtLeast(1)
                    // Each bar is maxWidth divided by count, with coerceAtLeast(1) guarding a zero
                    // count. At 300dp wide and count 4, each bar is 75dp, and its 2dp end padding
                    // forms the gap. Bars are aligned to the bottom and fill the full height.
                    Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Bottom) {
                        repeat(count) { index ->
                            val rgb = frame.colors.getOrElse(index) { 0 }
                            // If the frame has fewer colours than lights, getOrElse supplies 0.
                            // Color(Int) reads the value as ARGB, so that light draws fully
                            // transparent and the artwork shows through. Any colour without alpha
                            // bits is transparent in the same way.
                            Box(
                                Modifier.width(w1).fillMaxHeight().padding(end = 2.dp)
                                    .clip(RoundedCornerShape(topStart = 7.dp, topEnd = 7.dp)).background(Color(rgb))
                            )
                        }
                    }
                }
                Text("跟随音乐，感受每一次闪耀", Modifier.align(Alignment.CenterHorizontally), color = mist, fontSize = 11.sp)
            }

            StudioPreviewCard {
                // Elapsed position on the left and total duration on the right, both formatted the
                // same way.
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(studioDisplayTime(position), color = mist, fontSize = 12.sp)
                    Text(studioDisplayTime(program.durationMs), color = mist, fontSize = 12.sp)
                }
                // onMarker and onClip are no-ops here, so on this screen the timeline can only
                // seek.
                StudioTimeline(
                    program,
                    position,
                    null,
                    false,
                    onSeek = onSeek,
                    onMarker = {},
                    onClip = {},
                )
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceEvenly) {
                    // Rewind and forward step by 10000 ms and are clamped to [0, durationMs]. From
                    // 4000, rewind sends 0. From 175000 with a duration of 180000, forward sends
                    // 180000.
                    IconButton({ onSeek(0) }, enabled = !busy) {
                        Icon(Icons.Filled.SkipPrevious, "回到开头", tint = colors.primary)
                    }
                    IconButton({ onSeek((position - 10000).coerceAtLeast(0)) }, enabled = !busy) {
                        Icon(Icons.Filled.FastRewind, "后退10秒", tint = colors.primary)
                    }
                    // Play needs audio and an idle state. When it is disabled, the circle drops to
                    // 35% alpha and ignores clicks. While playing, it shows the "Ⅱ" glyph instead
                    // of the play icon.
                    Box(
                        Modifier.size(52.dp).clip(CircleShape)
                            .background(colors.primary.copy(if (hasAudio && !busy) 1f else .35f))
                            .clickable(enabled = hasAudio && !busy, onClick = onPlay), contentAlignment = Alignment.Center
                    ) {
                        if (playing) Text("Ⅱ", color = Color.White, fontSize = 25.sp)
                        else Icon(Icons.Filled.PlayArrow, "播放预览", Modifier.size(27.dp), Color.White)
                    }
                    IconButton({ onSeek((position + 10000).coerceAtMost(program.durationMs)) }, enabled = !busy) {
                        Icon(Icons.Filled.FastForward, "快进10秒", tint = colors.primary)
                    }
                    IconButton({ onSeek(program.durationMs) }, enabled = !busy) {
                        Icon(Icons.Filled.SkipNext, "跳到结尾", tint = colors.primary)
                    }
                }
            }

            StudioPrimaryAction("精细编辑", "sliders", !busy, onFineEdit)

            StudioPreviewCard {
                // The palette is recomputed from the program on every recomposition. Each entry
                // destructures to a key and a colour, and only the key is passed to onPalette.
                val palette = StudioAuthoring.palette(program)
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween) {
                    Text("本曲色板", fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                    Text("${palette.size} 色", color = mist, fontSize = 12.sp)
                }
                // An empty palette shows a note instead of swatches, and the hint text below then
                // stays hidden.
                if (palette.isEmpty()) {
                    Text("当前片段使用独立颜色，可继续精细编辑。", color = mist, fontSize = 12.sp)
                } else {
                    Row(
                        Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Tapping a swatch recolours that palette entry across the whole program
                        palette.forEach { (key, color) ->
                            Box(
                                Modifier.size(44.dp).clickable { onPalette(key) },
                                contentAlignment = Alignment.Center,
                            ) {
                                // Each 30dp swatch sits centred in a 44dp clickable box, which
                                // gives a larger tap target than the visible circle. A thin border
                                // keeps light colours visible against the card.
                                Box(
                                    Modifier.size(30.dp)
                                        .background(Color(color.rgb()), CircleShape)
                                        .border(1.dp, colors.onBackground.copy(.12f), CircleShape)
                                )
                            }
                        }
                    }
                }
                if (palette.isNotEmpty()) {
                    Text("点色卡替换全曲 · 精细手改颜色独立保留", color = mist, fontSize = 11.sp)
                }
            }

            // Undo and redo are fixed 40dp buttons, each also gated on its own availability flag.
            // The calibration action takes the rest of the row's width.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                StudioPreviewAction(
                    title = "↶",
                    modifier = Modifier.width(40.dp),
                    enabled = canUndo && !busy,
                    onClick = onUndo,
                )
                StudioPreviewAction(
                    title = "↷",
                    modifier = Modifier.width(40.dp),
                    enabled = canRedo && !busy,
                    onClick = onRedo,
                )
                StudioPreviewAction(
                    title = "音乐起点与偏移",
                    modifier = Modifier.weight(1f),
                    enabled = !busy,
                    onClick = onCalibration,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                StudioPreviewAction(
                    title = "歌曲信息",
                    modifier = Modifier.weight(1f),
                    enabled = !busy,
                    onClick = onMetadata,
                )
                StudioPreviewAction(
                    title = "我的节目",
                    modifier = Modifier.weight(1f),
                    enabled = !busy,
                    onClick = onLibrary,
                )
            }
        }

        // This bar sits outside the scroll column, so it stays visible whatever the scroll
        // position.
        Row(
            Modifier.fillMaxWidth()
                .background(colors.surface.copy(alpha = .70f))
                .padding(horizontal = 20.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Button(
                onClick = onFollow,
                modifier = Modifier.weight(1f).height(54.dp),
                enabled = !busy,
                shape = RoundedCornerShape(20.dp),
            ) {
                // The label cases are checked in order, so followsMusic wins: with followsMusic
                // true and deviceReady false, the label still reads "开". The connect prompt
                // appears only when both flags are false.
                Text(
                    when {
                        followsMusic -> "随音乐播放灯光 · 开"
                        deviceReady -> "随音乐播放灯光 · 关"
                        else -> "连接设备播放"
                    },
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 12.sp,
                )
            }
            // The device picker has a fixed width and the same 54dp height as the follow button
            // beside it, so the two stay level.
            StudioPreviewAction(
                title = "选择同步设备",
                modifier = Modifier.width(106.dp).height(54.dp),
                enabled = !busy,
                onClick = onDevices,
            )
        }
    }
}
