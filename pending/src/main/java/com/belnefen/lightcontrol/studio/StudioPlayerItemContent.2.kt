package com.belnefen.lightcontrol.studio

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * All state and callbacks arrive already resolved. The class only lays them out inside a lazy list
 * item.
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
                // Without a program, a labelled, faintly tinted 32dp bar stands where the light
                // track would be drawn.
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
                // The progress bar gets the same enabled rule as the play button, so seeking is
                // possible only when audio exists and nothing is busy. Program may be null here.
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
                    // Stepping needs more than one queued program. With an empty or single-item
                    // queue, both step buttons stay disabled. onStep receives -1 for back and 1
                    // for forward.
                    StudioTrackStep(false, queue.size > 1 && !busy) { onStep(-1) }
                    // The same hasAudio && !busy test sets both the 0.35 alpha and whether the
                    // button is clickable, so the dimmed look always matches the disabled state.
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
                                // The description names the action a tap performs, which is pause
                                // while playing. The play icon below passes a null description
                                // because this Box supplies it.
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
                    StudioTrackStep(true, queue.size > 1 && !busy) { onStep(1) }
                }
    }
    } }
}
