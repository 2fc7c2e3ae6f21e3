package com.belnefen.lightcontrol.studio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

private class TimelineRegionRowContent(
  private val clip: StudioClip?,
  private val locked: Boolean,
  private val transport: StudioTransport,
  private val editRevision: StudioEditRevision,
  private val focusedGroupId: MutableState<String?>,
  private val scope: CoroutineScope,
  private val store: StudioStore,
  private val editingScope: StudioRange?,
  private val history: StudioHistory,
  private val program: StudioProgram,
  private val editorLoop: MutableState<Boolean>,
  private val workState: StudioWorkState,
  private val message: MutableState<String?>,
  private val historyVersion: MutableIntState,
  private val selected: MutableState<String?>,
  private val copiedClip: MutableState<StudioClip?>,
  private val clipMoreMenu: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke() {
    Row(
      modifier = Modifier.fillMaxWidth().padding(12.dp),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      StudioEditTool(
        "split", "分割",
        enabled = clip != null && !locked && transport.position > clip.startMs && transport.position < clip.endMs,
      ) {
        // The playhead is read at click time, so the split lands where the user clicked even if
        // playback moves during the edit.
        val time = transport.position
        clip?.let { value ->
          editProgram(workState, transport, editRevision, message, focusedGroupId, editingScope, history, historyVersion, selected, scope, store) { current ->
            val editableProgram = if (editingScope == null) current else StudioEditingScope.place(current, value, editingScope)
            StudioEditing.split(editableProgram, value.id, time)
          }
        }
      }
      // Copy stays enabled for locked clips, because copying does not change the program.
      StudioEditTool("copy", "复制", enabled = clip != null) {
        copiedClip.value = clip
        message.value = "已复制片段，移动播放线后粘贴。"
      }
      // Paste is disabled once the playhead reaches or passes the program's end.
      StudioEditTool("paste", "粘贴", enabled = copiedClip.value != null && transport.position < program.durationMs) {
        // The paste target is the playhead position at the moment of the click.
        val target = transport.position
        copiedClip.value?.let { copied ->
          editProgram(workState, transport, editRevision, message, focusedGroupId, editingScope, history, historyVersion, selected, scope, store) { current ->
            StudioAuthoring.paste(current, copied, target)
          }
        }
      }
      StudioEditTool("delete", "删除", enabled = clip != null && !locked) {
        // Delete removes the selected id, not this row's clip. Under an editing scope, a null
        // selection makes requireNotNull throw.
        val deleteId = selected.value
        editProgram(workState, transport, editRevision, message, focusedGroupId, editingScope, history, historyVersion, selected, scope, store) { current ->
          if (editingScope == null) current.withClips(current.clips.filterNot { it.id == deleteId }) else StudioEditingScope.preserveOutside(current, requireNotNull(deleteId), editingScope)
        }
      }
      Box(contentAlignment = Alignment.TopStart) {
        StudioEditTool("more", "更多") { clipMoreMenu.value = true }
        DropdownMenu(expanded = clipMoreMenu.value, onDismissRequest = { clipMoreMenu.value = false }) {
          DropdownMenuItem(
            text = { Text("调速") },
            enabled = clip != null,
            onClick = {
              clipMoreMenu.value = false
              run rate@{
                  // If there is no clip, this leaves the run block without making an edit.
                  val source = clip ?: return@rate
                  editProgram(workState, transport, editRevision, message, focusedGroupId, editingScope, history, historyVersion, selected, scope, store) { current ->
                      current.withClips(
                          current.clips.map { item ->
                              item.takeIf { it.id == source.id }
                                  ?.copy(periodMs = nextStudioSpeed(item.periodMs))
                                  ?: item
                          },
                      )
                  }
              }
            },
          )
        }
      }
      StudioEditTool("loop", "循环", checked = editorLoop.value) { editorLoop.value = editorLoop.value.not() }
    }
  }
}
