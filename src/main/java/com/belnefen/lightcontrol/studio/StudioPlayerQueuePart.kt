package com.belnefen.lightcontrol.studio

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable private fun ColumnScope.StudioPlayerQueuePart(libraryLoaded: Boolean, preparationError: String?, muted: Color, onRetryPreparation: () -> Unit, queue: List<StudioProgram>, busy: Boolean, mode: Int, onMode: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("播放列表", fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        var menu by remember { mutableStateOf(false) }
        // The Box anchors the dropdown to the button so the menu opens beside it.
        Box {
            TextButton(onClick = { menu = true }, enabled = !busy, contentPadding = PaddingValues(0.dp)) { Text(modeLabel(mode)) }
            // The list position becomes the mode value passed to onMode: 0 for 顺序播放, 1 for 单曲循环, 2
            // for 列表循环. Reordering these labels changes which mode each item selects.
            DropdownMenu(menu, { menu = false }) { listOf("顺序播放", "单曲循环", "列表循环").forEachIndexed { i,s -> DropdownMenuItem({Text(s)}, { onMode(i); menu=false }) } }
        }
    }
    // A null preparationError means preparation is still running, so only the waiting text shows.
    // The retry button appears only after an error.
    if (!libraryLoaded) {
        Text(preparationError ?: "节目库准备中，已保存的节目会在就绪后显示。", color=muted, fontSize=15.sp)
        if (preparationError != null) TextButton(onClick = onRetryPreparation) { Text("重试") }
    } else {
        // The empty-queue hint shows only once the library has loaded.
        if (queue.isEmpty()) Text("制作好的节目会显示在这里。", color=muted, fontSize=15.sp)
    }
}

/** The play mode's label, in the order of the mode menu: 0 顺序播放, 1 单曲循环, 2 列表循环. */
internal fun modeLabel(mode: Int): String = listOf("顺序播放", "单曲循环", "列表循环").getOrElse(mode) { "顺序播放" }

/** The playlist's header as the first part of the queue group; it closes the group when no row follows. */
@Composable
internal fun QueueHeader(queue: List<StudioProgram>, libraryLoaded: Boolean, preparationError: String?, muted: Color, onRetryPreparation: () -> Unit, busy: Boolean, mode: Int, onMode: (Int) -> Unit) {
    StudioPlayerQueuePart(first = true, last = queue.isEmpty()) {
        StudioPlayerQueuePart(libraryLoaded, preparationError, muted, onRetryPreparation, queue, busy, mode, onMode)
    }
}

/** One queued program as a part of the queue group; the last one closes the group. */
@Composable
internal fun QueueItem(queue: List<StudioProgram>, items: List<StudioProgram>, program: StudioProgram?, playing: Boolean, busy: Boolean, onSelect: (StudioProgram) -> Unit, index: Int, item: StudioProgram) {
    val selected = item.id == program?.id
    StudioPlayerQueuePart(last = index == items.lastIndex) {
        StudioPlayerQueueRow(item, selected, playing && selected, busy, onSelect)
    }
}

/**
 * Scrolls the player's list to the playlist header: it follows the stage, and the controls and
 * device items when those show (a selected program, or a library still loading).
 */
internal suspend fun LazyListState.scrollToProgram(program: StudioProgram?, libraryLoaded: Boolean) =
    animateScrollToItem(if (program != null || !libraryLoaded) 3 else 1)
