/*
 * Shows the user's saved programs, or the trash, in a near-full-height bottom sheet, and hands
 * every action back to the caller through callbacks, so the lists, the busy flag and the trash
 * mode all come from outside. The header's two buttons change role with showTrash, and an empty
 * list is replaced by a drawn glyph with a message. Each program row is a swipe-to-reveal card
 * whose copy and delete buttons sit behind a draggable foreground; trash rows show restore and
 * permanent delete directly. While busy is true, the copy, delete, restore and permanent-delete
 * buttons, the swipe and the clear button are disabled.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

/**
 * The sheet holds no list state of its own beyond which row is revealed; the header only calls
 * onTrash and onBack, so the caller must flip showTrash for the title, buttons and list to change.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StudioLibrarySheet(
    programs: List<StudioProgram>,
    trash: List<Pair<File, StudioProgram>>,
    showTrash: Boolean,
    busy: Boolean,
    onClose: () -> Unit,
    onTrash: () -> Unit,
    onBack: () -> Unit,
    onOpen: (StudioProgram) -> Unit,
    onCopy: (StudioProgram) -> Unit,
    onRemove: (StudioProgram) -> Unit,
    onRestore: (File) -> Unit,
    onDelete: (File) -> Unit,
    onClear: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    var actionId by remember { mutableStateOf<String?>(null) }
    // The revealed row is forgotten whenever the sheet switches between programs and trash.
    var revealed by remember(showTrash) { mutableStateOf<String?>(null) }
    val density = LocalDensity.current
    // Converts the 184dp swipe distance to pixels once per density, so the drag clamp and snap in
    // ProgramRow use the same units as drag deltas; at density 2 this is 368 px.
    val revealWidth = with(density) { 184.dp.toPx() }
    // Skipping the partial state makes the sheet open straight to full expansion instead of
    // stopping halfway.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = sheetState,
        containerColor = colors.background,
        tonalElevation = 0.dp,
    ) {
        // The column takes 94% of the sheet's available height, and the list or empty state fills
        // whatever the 44dp header leaves through weight(1f).
        Column(Modifier.fillMaxWidth().fillMaxHeight(.94f)) {
            Box(Modifier.fillMaxWidth().height(44.dp).padding(horizontal = 16.dp)) {
                Text(
                    if (showTrash) "回收站" else "我的节目",
                    modifier = Modifier.align(Alignment.Center),
                    color = colors.onSurface,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // In the programs view this button goes to the trash; in the trash view it goes
                // back, and BackOrTrashLabel draws its label from the same flag.
                TextButton(
                    onClick = if (showTrash) onBack else onTrash,
                    modifier = Modifier.align(Alignment.CenterStart),
                    contentPadding = PaddingValues(0.dp),
                ) { BackOrTrashLabel(showTrash) }
                // Close is always enabled, but Clear needs something in the trash and no running
                // operation; an empty trash or busy = true greys it out.
                TextButton(
                    onClick = if (showTrash) onClear else onClose,
                    modifier = Modifier.align(Alignment.CenterEnd),
                    enabled = !showTrash || (trash.isNotEmpty() && !busy),
                    contentPadding = PaddingValues(0.dp),
                ) { ClearOrCloseLabel(showTrash, colors) }
            }
            // Picks the list that matches the current mode and shows the empty state only when
            // that list is empty, so a full trash does not hide the empty programs message.
            if (if (showTrash) trash.isEmpty() else programs.isEmpty()) {
                Column(
                    Modifier.fillMaxWidth().weight(1f).padding(bottom = 90.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    StudioLibraryGlyph(showTrash, colors.onSurface.copy(.45f), Modifier.size(48.dp))
                    Spacer(Modifier.height(16.dp))
                    Text(if (showTrash) "回收站为空" else "还没有节目", color = colors.onSurface, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    if (!showTrash) Text("导入音乐即可自动编排。", Modifier.padding(top = 7.dp), color = colors.onSurface.copy(.6f), fontSize = 15.sp)
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentPadding = PaddingValues(20.dp),
                    verticalArrangement = Arrangement.spacedBy(1.dp),
                ) {
                    if (showTrash) {
                        // Trash rows are keyed by file name, so names must be unique within the
                        // list; the key keeps each row's remembered state with its file when items
                        // move or are removed.
                        items(trash.size, key = { trash[it].first.name }) { index ->
                            val archived = trash[index]
                            // The delete lambda closes over this row's file, so TrashItem can call
                            // it without knowing which file it removes.
                            TrashItem(archived, colors, onRestore, busy) { onDelete(archived.first) }
                        }
                    } else {
                        // Keying by program id keeps each row's drag offset and open state
                        // attached to the same program when the list changes; the conceal callback
                        // only ever clears revealed.
                        items(programs.size, key = { programs[it].id }) { index ->
                            ProgramRow(programs[index], busy, revealed, colors, revealWidth, onCopy, onRemove, { revealed = null }, onOpen, { actionId = it })
                        }
                    }
                }
            }
        }
    }

}

/**
 * Coordinates are fractions of the canvas size, so (.5f, .5f) is the centre whatever the glyph's
 * size; only the stroke's width is used, drawn with round caps.
 */
private fun DrawScope.StrokeLine(color: Color, width: Float, height: Float, stroke: Stroke, x1: Float, y1: Float, x2: Float, y2: Float) {
    drawLine(color, Offset(width * x1, height * y1), Offset(width * x2, height * y2), stroke.width, cap = StrokeCap.Round)
}

@Composable
private fun StudioLibraryGlyph(trash: Boolean, tint: Color, modifier: Modifier) {
    // Both drawings use a 1.7dp stroke, so in a 48dp glyph the lines are about 3.5% of its width.
    Canvas(modifier) {
        val width = size.width
        val height = size.height
        val stroke = Stroke(1.7.dp.toPx())
        // A lid line at a quarter of the height, a handle above it joined by two slanting sides, a
        // rounded body from 25% to 90% of the height, and two vertical ribs inside.
        if (trash) {
            StrokeLine(tint, width, height, stroke, .16f, .25f, .84f, .25f)
            StrokeLine(tint, width, height, stroke, .38f, .12f, .62f, .12f)
            StrokeLine(tint, width, height, stroke, .38f, .12f, .32f, .25f)
            StrokeLine(tint, width, height, stroke, .62f, .12f, .68f, .25f)
            drawRoundRect(tint, Offset(width * .25f, height * .25f), Size(width * .5f, height * .65f), CornerRadius(width * .05f), style = stroke)
            StrokeLine(tint, width, height, stroke, .42f, .4f, .42f, .73f)
            StrokeLine(tint, width, height, stroke, .58f, .4f, .58f, .73f)
        } else {
            StrokeLine(tint, width, height, stroke, .4f, .75f, .4f, .15f)
            StrokeLine(tint, width, height, stroke, .4f, .15f, .85f, .05f)
            StrokeLine(tint, width, height, stroke, .85f, .05f, .85f, .65f)
            drawOval(tint, Offset(width * .13f, height * .65f), Size(width * .28f, height * .23f))
            drawOval(tint, Offset(width * .58f, height * .55f), Size(width * .28f, height * .23f))
        }
    }
}

/**
 * One saved program in the library: swiping it left by [revealWidth] reveals its copy and delete
 * actions behind it; a tap on the open row closes it (see StudioLibraryItemRow).
 */
@Composable
internal fun ProgramRow(
    program: StudioProgram,
    busy: Boolean,
    revealed: String?,
    colors: ColorScheme,
    revealWidth: Float,
    onCopy: (StudioProgram) -> Unit,
    onRemove: (StudioProgram) -> Unit,
    onConceal: () -> Unit,
    onOpen: (StudioProgram) -> Unit,
    onMenu: (String?) -> Unit,
) {
    // open takes the sheet's revealed id only when the row first enters composition; later changes
    // to revealed do not reset it, and the drag and buttons update it directly.
    val open = remember { mutableStateOf(revealed) }
    // menu is passed to StudioLibraryItemRow as a state holder and starts as null for each new
    // row.
    val menu = remember { mutableStateOf<String?>(null) }
    // offset is the foreground's horizontal shift in pixels, kept between -revealWidth and 0, so
    // the row only ever slides left.
    val offset = remember { mutableFloatStateOf(0f) }
    // The sheet keeps the id of the row whose menu is open.
    SideEffect { onMenu(menu.value) }
    // The clipped, tinted outer box gives both layers the same 12dp rounded outline, with the
    // action buttons at its right edge.
    Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(colors.surface.copy(.72f))) {
        // matchParentSize makes the action row exactly as tall as the foreground, so the buttons
        // never change the row's height.
        Row(Modifier.matchParentSize(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
            // Each action first closes the row by clearing the offset, this row's open id and the
            // sheet's revealed id, and only then calls the caller, so the row is back in place
            // before the action runs.
            TextButton({ offset.floatValue = 0f; open.value = null; onConceal(); onCopy(program) }, enabled = !busy) { Text(LibraryStrings.actionDuplicate) }
            TextButton({ offset.floatValue = 0f; open.value = null; onConceal(); onRemove(program) }, enabled = !busy) { Text(LibraryStrings.actionDelete, color = colors.error) }
        }
        // The opaque foreground hides the buttons until dragged, and its shift is read inside the
        // offset lambda at placement, so dragging moves it without recomposing the row. Each delta
        // is added and clamped; on release with revealWidth 368 px, stopping at -200 passes the
        // -184 midpoint, snaps to -368 and marks the row open, while stopping at -150 snaps back
        // to 0 and tells the sheet to conceal.
        Box(
            Modifier
                .fillMaxWidth()
                .offset { IntOffset(offset.floatValue.roundToInt(), 0) }
                .background(colors.background)
                .draggable(
                    rememberDraggableState { delta -> offset.floatValue = (offset.floatValue + delta).coerceIn(-revealWidth, 0f) },
                    Orientation.Horizontal,
                    enabled = !busy,
                    onDragStopped = {
                        // A row swiped past half the width stays open; otherwise it springs back.
                        val reveal = offset.floatValue < -revealWidth / 2
                        offset.floatValue = if (reveal) -revealWidth else 0f
                        open.value = if (reveal) program.id else null
                        if (!reveal) onConceal()
                    },
                ),
        ) {
            // StudioLibraryItemRow gets the row's open, offset and menu holders along with the
            // callbacks, and the content it returns is invoked here at once inside the foreground.
            StudioLibraryItemRow(busy, onRemove, program, open, offset, onOpen, menu, colors, onCopy)()
        }
    }
}

/** One program in the trash: its title and how long it runs, with restore and delete. */
@Composable
internal fun TrashItem(
    archived: Pair<File, StudioProgram>,
    colors: ColorScheme,
    onRestore: (File) -> Unit,
    busy: Boolean,
    onDelete: () -> Unit,
) {
    // The pair's file identifies the archived copy for restore, and its program supplies the text
    // shown.
    val (file, program) = archived
    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(program.title, color = colors.onSurface, fontSize = 17.sp)
            // studioDisplayTime formats durationMs into the dimmed secondary line under the title.
            Text(studioDisplayTime(program.durationMs), color = colors.onSurface.copy(.6f), fontSize = 12.sp)
        }
        // Restore passes this row's file to the caller; both buttons are disabled while busy is
        // true.
        TextButton({ onRestore(file) }, enabled = !busy) { Text("恢复") }
        TextButton(onDelete, enabled = !busy) { Text("永久删除", color = colors.error) }
    }
}
