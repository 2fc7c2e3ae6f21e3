package com.belnefen.lightcontrol.studio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp

// The preview's sheets for the open program: its name, a colour card of its palette and its music
// markers, each change handed on as one edit of the program.

/** The program's name, saved through [onRename]. */
@Composable
internal fun StudioRenameDialog(title: String, onDismiss: () -> Unit, onRename: (String) -> Unit) {
    var name by remember { mutableStateOf(title) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("节目名称") },
        text = { StudioTextField(name, { name = it }, "节目名称") },
        confirmButton = { TextButton({ onRename(name.trim()) }, enabled = name.isNotBlank()) { Text("保存") } },
        dismissButton = { TextButton(onDismiss) { Text("取消") } },
    )
}

/** The colour card [colorID] of the program, replaced in every clip that uses it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun StudioPaletteSheet(program: StudioProgram, colorID: String, onDismiss: () -> Unit, onReplace: (String, StudioColor) -> Unit) {
    val colors = remember(program) { StudioAuthoring.palette(program) }
    val selected = remember { mutableStateOf<String?>(colorID) }
    val replacement = remember { mutableStateOf(colors.firstOrNull { it.first == colorID }?.second ?: StudioColor.purple) }
    val picking = remember { mutableStateOf(false) }
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        StudioProgramPaletteDialogContent(colorID, MaterialTheme.colorScheme, onDismiss, selected, onReplace, replacement, colors, picking)
    }
}

/**
 * The music markers on the timeline in marker mode: a marker is added at the playhead, and the
 * picked one removed (an automatic one is hidden, a manual one dropped).
 */
@Composable
internal fun StudioMarkerSheet(
    program: StudioProgram,
    position: Int,
    playing: Boolean,
    busy: Boolean,
    canUndo: Boolean,
    canRedo: Boolean,
    onSeek: (Int) -> Unit,
    onUndo: () -> Unit,
    onRedo: () -> Unit,
    onClose: () -> Unit,
    onEdit: ((StudioProgram) -> StudioProgram) -> Unit,
) {
    var picked by remember { mutableStateOf<String?>(null) }
    val marker = StudioShareCodec.resolvedMarkers(program).firstOrNull { string(it, "id") == picked }
    StudioSheetFrame("音乐标记", onClose) {
        StudioTimeline(
            program, position, null, true, onSeek, { picked = it }, {}, playing = playing, interactionEnabled = !busy,
            markerMode = true, selectedMarker = picked, separateMarkerRows = true, canUndo = canUndo, onUndo = onUndo,
            canRedo = canRedo, onRedo = onRedo,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            TextButton({ onEdit { StudioAuthoring.putMarker(it, StudioAuthoring.newMarker(position)) } }, enabled = !busy) {
                Text("在播放位置添加标记")
            }
            TextButton(
                {
                    val removed = marker ?: return@TextButton
                    picked = null
                    onEdit {
                        if (string(removed, "source") == "manual") StudioAuthoring.restoreMarker(it, string(removed, "id"))
                        else StudioAuthoring.putMarker(it, cloneJson(removed).put("hidden", true))
                    }
                },
                enabled = marker != null && !busy,
            ) { Text("移除所选标记") }
        }
    }
}
