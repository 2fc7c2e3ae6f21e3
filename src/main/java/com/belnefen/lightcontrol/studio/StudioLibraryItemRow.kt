/*
 * Draws one program entry of the studio library as a full-width row. The row has a tappable text
 * column with the title and a subtitle of duration and song version, a dropdown of duplicate and
 * delete actions opened by long press, and a trailing delete button. Row state lives with the
 * caller in hoisted holders: menu and revealed each store a single program id, and each row
 * compares that id with its own, so one pair of holders serves a whole list. The row never reads
 * offset; it only writes 0 to it when it closes a revealed row or opens the menu. Taps and actions
 * leave through onOpen, onCopy and onRemove, and busy set to true disables every clickable
 * control.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds no state of its own; anything that must survive recomposition comes in through the passed
 * holders, which invoke() both reads and writes.
 */
class StudioLibraryItemRow(
    private val busy: Boolean,
    private val onRemove: (StudioProgram) -> Unit,
    private val program: StudioProgram,
    private val revealed: MutableState<String?>,
    private val offset: MutableFloatState,
    private val onOpen: (StudioProgram) -> Unit,
    private val menu: MutableState<String?>,
    private val scheme: ColorScheme,
    private val onCopy: (StudioProgram) -> Unit
) {
    /**
     * The opt-in covers the combinedClickable modifier, which gives the text column separate tap
     * and long-press handlers.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke() {
        // The text Box takes weight 1f, so it fills the width left after the delete button, which
        // keeps its own size at the end. The DropdownMenu sits inside that Box, so it is anchored
        // to the text area rather than to the button. In the subtitle, a program JSON without a
        // song object, or without a version in it, gives an empty version, so the text ends with
        // the separator.
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = {
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.TopStart,
                    content = {
                        Column(
                            modifier = Modifier.fillMaxWidth().combinedClickable(
                                enabled = !busy,
                                onClick = {
                                    // A tap on a swiped-open row closes it instead of opening the program
                                    if (revealed.value == program.id) {
                                        // Setting offset to 0 and clearing revealed together puts
                                        // the row back at rest and marks no row open, so the next
                                        // tap reaches onOpen. Long press clears both the same way
                                        // before it sets menu, so no row is marked revealed while
                                        // the menu is open.
                                        offset.floatValue = 0f
                                        revealed.value = null
                                    } else {
                                        // Reached only when revealed doesn't match this row's id.
                                        // For example, with revealed holding "a", a tap on row "b"
                                        // opens b and leaves revealed still holding "a".
                                        onOpen(program)
                                    }
                                },
                                onLongClick = {
                                    offset.floatValue = 0f
                                    revealed.value = null
                                    menu.value = program.id
                                }
                            ).padding(vertical = 12.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                            horizontalAlignment = Alignment.Start,
                            content = {
                                Text(
                                    text = program.title,
                                    fontSize = 17.sp,
                                    color = scheme.onSurface
                                )
                                Text(
                                    text = "${studioDisplayTime(program.durationMs)} · ${program.json().optJSONObject("song")?.optString("version") ?: ""}",
                                    fontSize = 12.sp,
                                    color = scheme.onSurface.copy(alpha = 0.6f)
                                )
                            }
                        )
                        DropdownMenu(
                            expanded = menu.value == program.id,
                            onDismissRequest = { menu.value = null },
                            content = {
                                DropdownMenuItem(
                                    text = { Text(LibraryStrings.actionDuplicate) },
                                    onClick = {
                                        menu.value = null
                                        onCopy(program)
                                    },
                                    enabled = !busy
                                )
                                DropdownMenuItem(
                                    text = {
                                        Text(
                                            text = LibraryStrings.actionDelete,
                                            color = scheme.error
                                        )
                                    },
                                    onClick = {
                                        menu.value = null
                                        onRemove(program)
                                    },
                                    enabled = !busy,
                                    leadingIcon = {
                                        Icon(
                                            imageVector = Icons.Default.Delete,
                                            contentDescription = null,
                                            tint = scheme.error
                                        )
                                    }
                                )
                            }
                        )
                    }
                )
                IconButton(
                    onClick = { onRemove(program) },
                    enabled = !busy,
                    content = {
                        Icon(
                            imageVector = Icons.Default.Delete,
                            contentDescription = LibraryStrings.deleteTitle,
                            tint = scheme.error
                        )
                    },
                    modifier = Modifier.semantics { this.isTraversalGroup = false }
                )
            }
        )
    }
}
