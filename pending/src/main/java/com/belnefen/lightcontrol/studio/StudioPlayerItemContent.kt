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
    // The empty state needs all three conditions. A library that is still loading, or a non-empty
    // queue, falls through to the player layout.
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
            // The play control is enabled only when audio exists and nothing is busy.
            StudioRecordStage(frame, position, playing, hasAudio && !busy, onPlay, artwork)
            if (program != null) {
                StudioPlayerStatus(frame, playing, muted)
            } else {
                // Shown when no program is selected. The status row needs a program.
                Text(
                    libraryLoaded.let { if (it) "请选择节目" else "等待节目就绪" },
                    color = muted,
                    fontSize = 12.sp,
                )
            }
            Text(
                text = program?.title ?: when { preparationError != null -> "节目库暂不可用"; !libraryLoaded -> "节目库准备中"; else -> "从播放列表选择节目" },
                color = ink,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                maxLines = 3,
            )
            // A null program yields a null artist, so the artist line is hidden, just as for a
            // blank artist.
            if (!program?.artist.isNullOrBlank()) {
                Text(program?.artist.orEmpty(), color = muted, fontSize = 15.sp)
            }
            // The edit prompt applies only to a selected program without audio. With no program,
            // the title fallback covers this case.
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
