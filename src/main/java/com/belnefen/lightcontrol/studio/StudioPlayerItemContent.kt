/*
 * Renders two items of the studio player list. The first is a header that shows either an
 * empty-library invitation or the record stage with title, artist and status. The second is a
 * controls item with the light track, the progress bar and a previous/play/next row.
 * PlayerControls builds the private class from its arguments and invokes it at once with its own
 * LazyItemScope, so no instance outlives a single composition. Play, the record stage and the
 * progress bar all receive hasAudio && !busy as their enabled state, and the step buttons
 * additionally require more than one queued program.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnefen.lightcontrol.R
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

/**
 * Takes frame and position as lambdas and forwards them to StudioRecordStage and
 * StudioPlayerStatus without calling them here.
 */
@Composable
internal fun LazyItemScope.StudioPlayerItemContent(
    program: StudioProgram?,
    libraryLoaded: Boolean,
    queue: List<StudioProgram>,
    ink: Color,
    muted: Color,
    onEdit: () -> Unit,
    frame: () -> StudioFrame,
    position: () -> Int,
    playing: Boolean,
    hasAudio: Boolean,
    busy: Boolean,
    onPlay: () -> Unit,
    artwork: ImageBitmap?,
    preparationError: String?,
) {
    // The placeholder needs all three conditions at once. If libraryLoaded is false, or the queue
    // holds one program while program is null, the else branch runs instead and shows the player
    // with a prompt.
    if (program == null && libraryLoaded && queue.isEmpty()) {
        // 节目库为空：显示占位图和添加入口。
        Column(
            Modifier.fillMaxWidth().padding(top = 24.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                painterResource(R.drawable.player_record_disc),
                contentDescription = null,
                Modifier.height(220.dp),
            )
            Text("把喜欢的节目，连成一场光", color = ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(
                "先导入音乐制作节目，再回到这里播放。",
                color = muted,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
            )
            // The add button reuses onEdit, the same callback as the 前往编辑 link further down, so
            // both trigger the caller's edit action.
            Button(
                onClick = onEdit,
                modifier = Modifier.fillMaxWidth().height(54.dp),
                shape = RoundedCornerShape(20.dp),
            ) {
                Text("添加节目", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        }
    } else {
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The stage gets hasAudio && !busy as one flag, so a busy player or a program without
            // audio passes false even while playing is true.
            StudioRecordStage(frame, position, playing, hasAudio && !busy, onPlay, artwork)
            // With a program selected, the live status line shows. Without one, a small hint reads
            // 请选择节目 once the library has loaded and 等待节目就绪 before that.
            if (program != null) {
                StudioPlayerStatus(frame, playing, muted)
            } else {
                Text(
                    libraryLoaded.let { if (it) "请选择节目" else "等待节目就绪" },
                    color = muted,
                    fontSize = 12.sp,
                )
            }
            // When program is null, the title falls back in a fixed order with preparationError
            // checked first. An error with libraryLoaded false therefore still shows 节目库暂不可用, and
            // only a loaded, error-free library shows the selection prompt.
            Text(
                text = program?.title ?: when { preparationError != null -> "节目库暂不可用"; !libraryLoaded -> "节目库准备中"; else -> "从播放列表选择节目" },
                color = ink,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                maxLines = 3,
            )
            // A null program and a blank artist both skip this line, so orEmpty below only
            // satisfies the type and never yields empty text here.
            if (!program?.artist.isNullOrBlank()) {
                Text(program?.artist.orEmpty(), color = muted, fontSize = 15.sp)
            }
            // A selected program without audio gets an edit link and an explanation, while the
            // play control stays disabled through the hasAudio flag.
            if (program != null && !hasAudio) {
                TextButton(onClick = onEdit) { Text("前往编辑") }
                Text(
                    "这个节目尚未关联本机音乐。请进入编辑，关联音源后播放。",
                    color = muted,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * Holds every input of the controls item so that invoke can lay them out.
 */
private class StudioPlayerItemContent(
    private val program: StudioProgram?,
    private val position: () -> Int, private val onSeek: (Int) -> Unit,
    private val hasAudio: Boolean, private val busy: Boolean, private val muted: Color,
    private val scheme: ColorScheme, private val queue: List<StudioProgram>,
    private val onStep: (Int) -> Unit, private val onPlay: () -> Unit,
    private val playing: Boolean
) {
    @Composable operator fun invoke(itemScope: LazyItemScope) { with(itemScope) {
    Column(Modifier.padding(top = 20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // A selected program gets the seekable light track. Otherwise a labelled 32 dp bar
                // tinted with 6% of the primary color fills the same slot.
                if (program != null) StudioPlayerLightTrack(program, position, onSeek) else {
                    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                        Text("灯光轨道", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 14.dp)
                                .height(32.dp)
                                .background(
                                    scheme.primary.copy(alpha = .06f),
                                    RoundedCornerShape(7.dp)
                                )
                        )
                    }
                }
                // The progress bar receives the possibly null program and the same hasAudio &&
                // !busy flag as the play button.
                StudioPlayerProgress(
                    program,
                    position,
                    hasAudio && !busy,
                    muted,
                    onSeek
                )
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(
                        38.dp,
                        Alignment.CenterHorizontally
                    ),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Stepping is enabled only when the queue holds at least two programs and
                    // nothing is busy. This button sends -1, and its twin after the play button
                    // sends 1.
                    StudioTrackStep(false, queue.size > 1 && !busy) { onStep(-1) }
                    // Background alpha and clickable share the hasAudio && !busy condition, so a
                    // disabled button shows at 35% opacity and ignores taps.
                    Box(
                        Modifier
                            .size(76.dp)
                            .clip(CircleShape)
                            .background(
                                scheme.primary.copy(
                                    if (hasAudio && !busy) 1f else .35f
                                )
                            )
                            .clickable(enabled = hasAudio && !busy, onClick = onPlay)
                            .semantics {
                                // The accessibility label follows playing: it reads 暂停 while
                                // playing and 播放 otherwise.
                                contentDescription =
                                    if (playing) "暂停" else "播放"
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        if (playing) {
                            // Two white bars drawn as the pause glyph
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // Two 7 dp bars with 6 dp between them make a glyph 20 dp wide and
                                // 27 dp tall.
                                repeat(2) {
                                    Box(
                                        Modifier
                                            .size(7.dp, 27.dp)
                                            .background(Color.White, RoundedCornerShape(2.dp))
                                    )
                                }
                            }
                        } else Icon(
                            Icons.Default.PlayArrow,
                            null,
                            Modifier.size(38.dp),
                            tint = Color.White
                        )
                    }
                    // Forward-step counterpart of the button before play, gated by the same rule.
                    StudioTrackStep(true, queue.size > 1 && !busy) { onStep(1) }
                }
    }
    } }
}

/** The player's transport controls as one lazy list item: light track, progress, step and play. */
@Composable
internal fun LazyItemScope.PlayerControls(
    program: StudioProgram?, position: () -> Int, onSeek: (Int) -> Unit, hasAudio: Boolean, busy: Boolean,
    muted: Color, scheme: ColorScheme, queue: List<StudioProgram>, onStep: (Int) -> Unit, onPlay: () -> Unit,
    playing: Boolean,
) = StudioPlayerItemContent(program, position, onSeek, hasAudio, busy, muted, scheme, queue, onStep, onPlay, playing)(this)
