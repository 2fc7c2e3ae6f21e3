/*
 * Renders the trim step of an audio import dialog: a readout of the selected length, start and end
 * sliders over a millisecond range, a preview play/pause button, a reset button and an error line.
 * The class only holds Compose state objects, the MediaPlayer and the focus request handed in by
 * its caller, and reads and writes them while it draws. Every slider move and every reset calls
 * pausePreview before it changes the range, so the preview never keeps playing over a selection it
 * no longer matches. Starting a preview takes audio focus, sets playRequested and seeks the player
 * to the selection start. pausePreview and failPreview both clear the request flags and give up
 * focus; only failPreview always marks the player as not ready.
 */
package com.belnefen.lightcontrol.studio

import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnefen.lightcontrol.ui.components.IosSlider
import kotlin.ranges.ClosedFloatingPointRange

/**
 * Holds the dialog's shared state. range is in the same unit as source.durationMs, so
 * milliseconds. minimumSelection is the shortest selection the sliders allow, and selectionValid
 * is decided by the caller.
 */
internal class StudioImportDialogContent(
    private val minimumSelection: Float,
    private val playRequested: MutableState<Boolean>,
    private val playing: MutableState<Boolean>,
    private val player: MediaPlayer,
    private val ready: MutableState<Boolean>,
    private val previewError: MutableState<String?>,
    private val manager: AudioManager,
    private val focus: AudioFocusRequest,
    private val range: MutableState<ClosedFloatingPointRange<Float>>,
    private val source: StudioPreparedMusic,
    private val scheme: ColorScheme,
    private val selectionValid: Boolean
) {

    /**
     * Runs inside the caller's ColumnScope so the rows below stack in the dialog's column. Each
     * read of a MutableState here makes the content recompose when that state changes.
     */
    @Composable
    operator fun invoke(column: ColumnScope) {
        column.run {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = "修剪音频",
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // Shows end minus start, truncated to Int; for a range of 12000f..45500f the
                // readout is studioDisplayTime(33500).
                Text(
                    text = "已选 ${studioDisplayTime(
                        (range.value.endInclusive - range.value.start).toInt()
                    )}",
                    color = scheme.primary,
                    fontSize = 15.sp
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = "开始",
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = studioDisplayTime(range.value.start.toInt()),
                    fontSize = 15.sp
                )
            }
            // The start slider can go no higher than end minus minimumSelection, floored at 0, so
            // the selection never gets shorter than the minimum. With end 30000 and minimum 5000
            // it tops out at 25000, and it is disabled once end is no longer above the minimum.
            IosSlider(
                value = range.value.start,
                onValueChange = { newStart ->
                    // 拖动滑条时先暂停预览。
                    pausePreview(
                        manager = manager,
                        focus = focus,
                        playRequested = playRequested,
                        playing = playing,
                        player = player,
                        ready = ready,
                        previewError = previewError
                    )
                    range.value = newStart..range.value.endInclusive
                },
                enabled = range.value.endInclusive > minimumSelection,
                valueRange = 0f..(range.value.endInclusive - minimumSelection).coerceAtLeast(
                    minimumValue = 0f
                )
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = "结束",
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = studioDisplayTime(range.value.endInclusive.toInt()),
                    fontSize = 15.sp
                )
            }
            // The end slider runs from start plus minimumSelection, capped at the duration, up to
            // the duration. With duration 60000, start 58000 and minimum 5000 the lower bound is
            // capped to 60000 and the slider is disabled, since 2000 is not above 5000.
            IosSlider(
                value = range.value.endInclusive,
                onValueChange = { newEnd ->
                    pausePreview(
                        manager = manager,
                        focus = focus,
                        playRequested = playRequested,
                        playing = playing,
                        player = player,
                        ready = ready,
                        previewError = previewError
                    )
                    range.value = range.value.start..newEnd
                },
                enabled = source.durationMs.toFloat() - range.value.start > minimumSelection,
                valueRange = (range.value.start + minimumSelection).coerceAtMost(maximumValue = source.durationMs.toFloat())..source.durationMs.toFloat()
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(space = 12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Preview is offered only while the player is ready and the caller accepts the
                // current selection.
                val buttonEnabled = ready.value && selectionValid
                Button(
                    modifier = Modifier
                        .weight(weight = 1f)
                        .heightIn(min = 44.dp),
                    onClick = {
                        if (!playing.value && !playRequested.value) {
                            // Focus is asked for only while ready. A refused request, or a player
                            // that is not ready, leaves the state as it is and shows the
                            // permission message.
                            if (ready.value && manager.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                                // Set before the seek so that a second tap before playback starts
                                // takes the pause branch rather than starting again.
                                playRequested.value = true
                                try {
                                    // SEEK_CLOSEST lands on the exact position rather than the
                                    // nearest sync frame; the float start is truncated to whole
                                    // milliseconds.
                                    player.seekTo(
                                        range.value.start.toLong(),
                                        MediaPlayer.SEEK_CLOSEST
                                    )
                                } catch (throwable: Throwable) {
                                    // A failed seek turns the preview off and releases the focus
                                    // that was just taken.
                                    failPreview(
                                        manager = manager,
                                        focus = focus,
                                        playRequested = playRequested,
                                        playing = playing,
                                        ready = ready,
                                        previewError = previewError
                                    )
                                }
                            } else {
                                previewError.value = "无法取得音频播放权限，请稍后重试。"
                            }
                        } else {
                            // Reached while playing or while a start is still pending; both cases
                            // stop and release focus.
                            pausePreview(
                                manager = manager,
                                focus = focus,
                                playRequested = playRequested,
                                playing = playing,
                                player = player,
                                ready = ready,
                                previewError = previewError
                            )
                        }
                    },
                    enabled = buttonEnabled,
                    shape = RoundedCornerShape(12.dp),
                    contentPadding = PaddingValues(8.dp)
                ) {
                    // The label gets both flags so it can reflect a pending start as well as
                    // actual playback.
                    StudioImportDialogButtonLabel(
                        playing = playing,
                        playRequested = playRequested
                    )
                }
                // 恢复为整首音频的选区。
                OutlinedButton(
                    modifier = Modifier
                        .weight(weight = 1f)
                        .heightIn(min = 44.dp),
                    onClick = {
                        pausePreview(
                            manager = manager,
                            focus = focus,
                            playRequested = playRequested,
                            playing = playing,
                            player = player,
                            ready = ready,
                            previewError = previewError
                        )
                        range.value = 0f..source.durationMs.toFloat()
                    },
                    shape = RoundedCornerShape(12.dp),
                    contentPadding = PaddingValues(8.dp),
                    content = { Text(text = "重置") }
                )
            }
            // Copied to a local so the null check smart-casts before the Text uses it.
            val errorMessage = previewError.value
            if (errorMessage != null) {
                Text(
                    text = errorMessage,
                    color = scheme.error,
                    fontSize = 13.sp
                )
            }
            Text(
                text = "建议在音乐开始前保留约 3 秒空白，并保留完整前奏，方便播放前做好准备。也可以按需要自行调整。",
                color = scheme.onSurface.copy(alpha = 0.6f),
                fontSize = 13.sp
            )
        }
    }
}

/** Stops the excerpt preview and gives up audio focus; a player that cannot pause leaves the preview unavailable. */
internal fun pausePreview(
    manager: AudioManager,
    focus: AudioFocusRequest,
    playRequested: MutableState<Boolean>,
    playing: MutableState<Boolean>,
    player: MediaPlayer,
    ready: MutableState<Boolean>,
    previewError: MutableState<String?>,
) {
    // Cleared even when nothing is playing, which cancels a start that is still waiting on its
    // seek.
    playRequested.value = false
    val wasPlaying = playing.value
    playing.value = false
    // pause is called only when playback was actually running. If pause throws, the preview is
    // marked unavailable, which disables the play button, but focus is still abandoned below.
    if (wasPlaying) {
        runCatching { player.pause() }.onFailure {
            ready.value = false
            previewError.value = "暂时无法试听，仍可尝试导入。"
        }
    }
    // Runs on every path, including when no focus was held.
    manager.abandonAudioFocusRequest(focus)
}

/** Turns the excerpt preview off after a player failure; importing stays possible. */
internal fun failPreview(
    manager: AudioManager,
    focus: AudioFocusRequest,
    playRequested: MutableState<Boolean>,
    playing: MutableState<Boolean>,
    ready: MutableState<Boolean>,
    previewError: MutableState<String?>,
) {
    // Leaves the player untouched and only resets state: clearing ready disables the play button
    // through buttonEnabled, and the message tells the user that import still works.
    playRequested.value = false
    playing.value = false
    ready.value = false
    previewError.value = "暂时无法试听，仍可尝试导入。"
    manager.abandonAudioFocusRequest(focus)
}
