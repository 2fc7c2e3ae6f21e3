/*
 * Runs a two-step Compose sheet for importing audio: the user first trims a millisecond range of a
 * prepared file with a range slider, then names the result and confirms. The confirm step passes
 * the truncated start, end and trimmed title to onConfirm. A per-source MediaPlayer previews only
 * the selected range, and its state (ready, playing, playRequested, previewError) is shared by the
 * UI and the player callbacks. Starting a preview requests transient audio focus and seeks to the
 * range start, and the seek-complete callback starts playback. Range end, completion, focus loss,
 * lifecycle pause or stop, the noisy-audio broadcast and dispose all stop it.
 */
package com.belnefen.lightcontrol.studio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.findViewTreeLifecycleOwner
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

@Composable
fun StudioImportDialog(
    source: StudioPreparedMusic,
    busy: Boolean,
    onCancel: () -> Unit,
    onConfirm: (start: Int, end: Int, title: String) -> Unit,
    initialNaming: Boolean = false,
    operationError: String? = null,
) {
    val context = LocalContext.current
    val view = LocalView.current
    // Keyed by the file path, so a different file resets the step, while initialNaming only seeds
    // the value when no saved state exists for that path.
    var naming by rememberSaveable(source.file.path) { mutableStateOf(initialNaming) }
    // A float range is not a bundle-saveable type, so it is saved as the two-element list [start,
    // end] and rebuilt as it[0]..it[1].
    val rangeSaver = Saver<ClosedFloatingPointRange<Float>, List<Float>>(
        save = { listOf(it.start, it.endInclusive) },
        restore = { it[0]..it[1] },
    )
    // Defaults to the whole file, e.g. durationMs 180000 gives 0f..180000f.
    var range by rememberSaveable(source.file.path, stateSaver = rangeSaver) {
        mutableStateOf(0f..source.durationMs.toFloat())
    }
    val minimumSelection = source.minimumSelectionMs
    val selectionValid = source.acceptsSelection(range.start.toInt(), range.endInclusive.toInt())
    var title by rememberSaveable(source.file.path) { mutableStateOf(source.title.take(100)) }
    // These flags use plain remember, not rememberSaveable, because they describe a MediaPlayer
    // that is rebuilt after recreation, so they must start false again.
    var ready by remember(source) { mutableStateOf(false) }
    var playing by remember(source) { mutableStateOf(false) }
    var playRequested by remember(source) { mutableStateOf(false) }
    var previewError by remember(source) { mutableStateOf<String?>(null) }
    val manager = remember { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    val attributes = remember { AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build() }
    // One player per source, released in the DisposableEffect below.
    val player = remember(source) { MediaPlayer() }

    // Stops the preview without giving up audio focus; a failing pause marks the preview as unavailable.
    fun pausePlayback() {
        playRequested = false
        val wasPlaying = playing
        playing = false
        // pause() is only called when playback was actually started, so a prepared-but-idle player
        // is left alone.
        if (wasPlaying) {
            runCatching { player.pause() }.onFailure {
                ready = false
                previewError = "暂时无法试听，仍可尝试导入。"
            }
        }
    }

    // Focus-change values of zero or below are losses (for example AUDIOFOCUS_LOSS is -1), which
    // only pause. Gains are positive and ignored, so playback never resumes on its own.
    val focus = remember(player) {
        AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(attributes)
            .setOnAudioFocusChangeListener { if (it <= 0) pausePlayback() }
            .build()
    }

    // Full stop used by the UI and system events: pauses, then gives focus back.
    fun pause() {
        pausePlayback()
        manager.abandonAudioFocusRequest(focus)
    }

    // Besides clearing ready, this sets previewError, and the preview button needs both ready and
    // a null previewError, so it stays disabled unless a later prepare callback clears the error.
    fun failPreview() {
        playRequested = false
        playing = false
        ready = false
        previewError = "暂时无法试听，仍可尝试导入。"
        manager.abandonAudioFocusRequest(focus)
    }

    // Listeners are installed before prepareAsync so the prepared callback cannot be missed.
    DisposableEffect(player) {
        player.setAudioAttributes(attributes)
        player.setOnPreparedListener { ready = true; previewError = null }
        // Fires when the file itself ends before the range end is reached.
        player.setOnCompletionListener { playing = false; pause() }
        // Playback starts here rather than right after seekTo, so it begins exactly at the range
        // start. playRequested makes sure only seeks issued by the play button start audio.
        player.setOnSeekCompleteListener { seeked ->
            if (playRequested && ready) {
                playRequested = false
                runCatching { seeked.start() }
                    .onSuccess { playing = true; previewError = null }
                    .onFailure { failPreview() }
            }
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        player.setOnErrorListener { _, _, _ -> failPreview(); true }
        // Synchronous failures of setDataSource or prepareAsync are routed to the same failure
        // state as async errors.
        runCatching { player.setDataSource(source.file.path); player.prepareAsync() }.onFailure { failPreview() }
        // With no lifecycle owner found, only the other stop triggers apply.
        val owner = view.findViewTreeLifecycleOwner()
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_PAUSE || event == Lifecycle.Event.ON_STOP) pause() }
        owner?.lifecycle?.addObserver(observer)
        val receiver = object : BroadcastReceiver() { override fun onReceive(context: Context?, intent: Intent?) { pause() } }
        ContextCompat.registerReceiver(context, receiver, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), ContextCompat.RECEIVER_NOT_EXPORTED)
        // Hooks are removed and flags cleared before focus is abandoned and the player is
        // released, so no callback works on a released player.
        onDispose {
            owner?.lifecycle?.removeObserver(observer)
            context.unregisterReceiver(receiver)
            playRequested = false
            playing = false
            ready = false
            manager.abandonAudioFocusRequest(focus)
            player.release()
        }
    }
    // Polls every 30 ms while playing and restarts when the range changes. With range end 45000,
    // playback stops once currentPosition reaches 45000; the loop also ends as soon as playing
    // turns false.
    LaunchedEffect(playing, range) { while (playing) { if (player.currentPosition >= range.endInclusive.toInt()) { pause(); break }; delay(30) } }
    val scheme = MaterialTheme.colorScheme
    // Closing the sheet stops any preview before the caller is told.
    StudioSheetFrame("准备节目", { pause(); onCancel() }, scrollable = true) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Step indicator: a connector bar is drawn before the second step, and the highlighted
            // step follows naming.
            listOf("修剪", "命名").forEachIndexed { index, label ->
                if (index == 1) Box(Modifier.weight(1f).height(2.dp).background(scheme.primary.copy(.16f)))
                val active = if (index == 0) !naming else naming
                Box(Modifier.size(24.dp).background(if (active) scheme.primary else scheme.primary.copy(.12f), CircleShape), contentAlignment = Alignment.Center) {
                    Text("${index + 1}", color = if (active) Color.White else scheme.primary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
                Text(label, color = scheme.onSurface.copy(if (active) 1f else .6f), fontSize = 15.sp, fontWeight = if (active) FontWeight.Bold else FontWeight.Medium)
            }
        }
        // Shown above whichever step is active, including the busy state.
        operationError?.let { Text(it, color = scheme.error, fontSize = 13.sp) }
        // Busy takes precedence over both steps, so the progress card hides trimming and naming
        // until the caller clears it.
        if (busy) {
            StudioCard { Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) { CircularProgressIndicator(Modifier.padding(2.dp).size(22.dp), color = scheme.primary, strokeWidth = 2.5.dp); Column { Text("正在导入并分析音乐…", fontWeight = FontWeight.Bold); Text("切换界面时会暂停当前操作，请不要取消系统选择器。", color = scheme.onSurface.copy(.62f), fontSize = 12.sp) } } }
            TextButton({ pause(); onCancel() }) { Text("请等待完成") }
        } else if (naming) {
            StudioCard {
                Text("保存节目", fontWeight = FontWeight.ExtraBold, fontSize = 18.sp)
                // Edits are cut to 100 characters, matching the initial take(100), and the counter
                // shows the current length.
                StudioTextField(title, { title = it.take(100) }, "节目名称", maxLines = 2, trailing = { Text("${title.length}/100", color = scheme.onSurface.copy(.45f), fontSize = 11.sp) })
                Text("将保存约 ${studioDisplayTime(range.start.roundToInt())}–${studioDisplayTime(range.endInclusive.roundToInt())} 的音频，以及稳定的音乐 UID。生成后只能删除并重新导入来重命名。", color = scheme.onSurface.copy(.62f), fontSize = 12.sp)
            }
            // Confirm needs a non-blank title and a valid selection. Values are truncated with
            // toInt while the text above rounds, so start 1234.6 is sent as 1234 but shown from
            // 1235 ms.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) { OutlinedButton({ naming = false }, shape = RoundedCornerShape(20.dp), modifier = Modifier.weight(1f).heightIn(min = 54.dp)) { Text("上一步", maxLines = 1) }; Box(Modifier.weight(1.35f)) { StudioSheetSave("生成灯光节目", title.isNotBlank() && selectionValid) { pause(); onConfirm(range.start.toInt(), range.endInclusive.toInt(), title.trim()) } } }
        } else {
            StudioCard {
                Text("选择音乐片段", fontWeight = FontWeight.ExtraBold, fontSize = 18.sp)
                // Thumb values are rounded, clamped to 0..durationMs, then passed through
                // source.adjustStart. Any move stops a running or ready preview so the next play
                // seeks to the new start. Steps give one-second stops: durationMs 180000 gives 179
                // steps, i.e. 180 intervals. Below two seconds the count is coerced to 0, which
                // makes the slider continuous.
                RangeSlider(range, onValueChange = {
                    val rawStart = it.start.roundToInt().coerceIn(0, source.durationMs)
                    val rawEnd = it.endInclusive.roundToInt().coerceIn(0, source.durationMs)
                    val (start, end) = source.adjustStart(rawStart, rawEnd)
                    range = start.toFloat()..end.toFloat()
                    if (playing || ready) { playRequested = false; pause() }
                }, valueRange = 0f..source.durationMs.toFloat(), steps = (source.durationMs / 1_000 - 1).coerceAtLeast(0), colors = SliderDefaults.colors(thumbColor = scheme.primary, activeTrackColor = scheme.primary, inactiveTrackColor = scheme.primary.copy(.18f)))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(studioDisplayTime(range.start.roundToInt()), fontWeight = FontWeight.Bold)
                    Text("时长 ${studioDisplayTime(range.endInclusive.roundToInt() - range.start.roundToInt())}", color = scheme.primary, fontWeight = FontWeight.Bold)
                    Text(studioDisplayTime(range.endInclusive.roundToInt()), fontWeight = FontWeight.Bold)
                }
                // The tooLong notice wins over the too-short notice; the neutral length text shows
                // only when neither applies.
                if (source.tooLong) Text("已修剪到版本能力上限；当前选区为 ${studioDisplayTime(range.start.roundToInt())}–${studioDisplayTime(range.endInclusive.roundToInt())}。", style = TextStyle(lineBreak = LineBreak.Paragraph), color = scheme.error, fontSize = 13.sp)
                else if (!selectionValid) Text("所选节目不能短于 ${studioDisplayTime(minimumSelection)}。", style = TextStyle(lineBreak = LineBreak.Paragraph), color = scheme.error, fontSize = 13.sp)
                else Text("当前节目长度 ${studioDisplayTime(range.endInclusive.roundToInt() - range.start.roundToInt())}。", color = scheme.onSurface.copy(.62f), fontSize = 13.sp)
                Text("只能使用已选范围内的声音试听，不能试听原文件其它部分。", color = scheme.onSurface.copy(.62f), fontSize = 12.sp)
                // Toggles the preview; if focus is not granted, nothing changes.
                OutlinedButton({
                    if (playing) pause()
                    else if (manager.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        playRequested = true
                        previewError = null
                        // Only the seek is issued here; the seek-complete listener does the actual
                        // start.
                        try { player.seekTo(range.start.roundToInt()) } catch (_: Throwable) { failPreview() }
                    }
                }, enabled = ready && previewError == null, shape = RoundedCornerShape(18.dp)) { Icon(if (playing) Icons.Default.Pause else Icons.Default.PlayArrow, null); Spacer(Modifier.width(6.dp)); Text(if (playing) "暂停试听" else "试听所选片段", maxLines = 1) }
                previewError?.let { Text(it, color = scheme.error, fontSize = 12.sp) }
            }
            // Moving to naming stops the preview and leaves the player ready for a return via the
            // back button.
            StudioSheetSave("下一步：命名  →", selectionValid) { pause(); naming = true }
        }
    }
}
