/*
 * Renders the studio card for the editor or the playlist, depending on editor: a header with a
 * button that cycles the mode, one tappable row per program, and import buttons. Editor mode lists
 * programsState.value and gives each row a delete button; playlist mode lists queue with no delete
 * button. Tapping a row passes ProgramOpenTask to task, together with the shared work state,
 * transport, scope, store and message state. Rows and import buttons are all disabled while
 * workState.busy is true, so a new open or import cannot start during current work.
 */
package com.belnefen.lightcontrol.studio

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * 卡片内容：标题与模式切换、节目列表（编辑模式下可删除），以及导入按钮。
 */
@Composable
internal fun ColumnScope.StudioCardContent(
  editor: Boolean,
  queue: List<StudioProgram>,
  modeState: MutableIntState,
  programsState: MutableState<List<StudioProgram>>,
  workState: StudioWorkState,
  transport: StudioTransport,
  scope: CoroutineScope,
  store: StudioStore,
  editRevision: StudioEditRevision,
  history: StudioHistory,
  focusedGroupIdState: MutableState<String?>,
  activeProgramIdState: MutableState<String?>,
  fineEditingState: MutableState<Boolean>,
  historyVersionState: MutableIntState,
  selectedState: MutableState<String?>,
  showLibraryState: MutableState<Boolean>,
  repetitionRetryState: MutableIntState,
  messageState: MutableState<String>,
  p: StudioProgram?,
  deleteCandidateState: MutableState<StudioProgram?>,
  importAsAudioState: MutableState<Boolean>,
  associateState: MutableState<Boolean>,
  showAudioSourceState: MutableState<Boolean>,
  videoImporter: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
  importer: ManagedActivityResultLauncher<Array<String>, Uri?>,
) {
        Row(verticalAlignment = Alignment.CenterVertically) {
          // The header wording is the only thing that tells the user which of the two lists is on
          // screen.
          Text(
            text = if (editor) "最近的节目" else "播放列表",
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f),
          )
          // The modulo keeps the mode in the range 0 to 2 and wraps it around, so a mode of 2
          // becomes 0 on the next tap.
          TextButton(onClick = { modeState.intValue = (modeState.intValue + 1) % 3 }) { ModeButtonLabel(modeState = modeState) }
        }
        if (editor) {
          // Editor rows come from the mutable programs state, so this list recomposes whenever
          // that state is replaced.
          for (program in programsState.value) {
            Row(
              modifier = Modifier
                .fillMaxWidth()
                .semantics { contentDescription = (if (editor) "打开节目 " else "播放节目 ") + program.title }
                .clickable(enabled = !workState.busy) {
                  // ProgramOpenTask is given the editor flag, so the same open path serves both
                  // lists; task receives it as a lambda, so it is built only when the row is
                  // tapped.
                  task(workState, transport, scope, store, messageState) { ProgramOpenTask(program, editor, transport, editRevision, store, workState, history, historyVersionState, selectedState, showLibraryState, focusedGroupIdState, repetitionRetryState, activeProgramIdState, fineEditingState) }
                },
              verticalAlignment = Alignment.CenterVertically,
            ) {
              Column(Modifier.weight(1f).padding(vertical = 10.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // When p is null, p?.id is null, so the bold title marks the row whose id equals
                // the current program's id.
                Text(program.title, fontWeight = if (program.id == p?.id) FontWeight.Bold else FontWeight.Normal)
                // The subtitle shows the duration formatted by studioDisplayTime and the clip count. For
                // example, a program with 3 clips ends in "· 3 段".
                Text("${studioDisplayTime(program.durationMs)} · ${program.clips.size} 段", fontSize = 12.sp)
              }
              // This only stores the program as the delete candidate; nothing is removed from the
              // list here.
              TextButton(onClick = { deleteCandidateState.value = program }) { DeleteButtonLabel() }
            }
          }
          // The empty hint is shown below the loop, which draws nothing when the list is empty.
          if (programsState.value.isEmpty()) Text("还没有节目，导入一份灯光节目或选择音乐开始。")
        } else {
          // The playlist branch goes through the queue parameter rather than programsState, so its
          // order and contents come from the caller.
          for (program in queue) {
            Row(
            modifier = Modifier
                .fillMaxWidth()
                .semantics { contentDescription = (if (editor) "打开节目 " else "播放节目 ") + program.title }
                .clickable(enabled = !workState.busy) {
                        // The open behaves the same as in the editor branch except for the editor
                        // flag, which is false here.
                        task(workState, transport, scope, store, messageState) { ProgramOpenTask(program, editor, transport, editRevision, store, workState, history, historyVersionState, selectedState, showLibraryState, focusedGroupIdState, repetitionRetryState, activeProgramIdState, fineEditingState) }
                },
              verticalAlignment = Alignment.CenterVertically,
            ) {
              Column(Modifier.weight(1f).padding(vertical = 10.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(program.title, fontWeight = if (program.id == p?.id) FontWeight.Bold else FontWeight.Normal)
                Text("${studioDisplayTime(program.durationMs)} · ${program.clips.size} 段", fontSize = 12.sp)
              }
            }
          }
          if (programsState.value.isEmpty()) Text("还没有节目，导入一份灯光节目或选择音乐开始。")
        }
        Row(verticalAlignment = Alignment.Top) {
          // The final false argument tells choose that this is the general import button; it is
          // disabled while work is running.
          TextButton(onClick = { choose(workState, transport, importAsAudioState, associateState, showAudioSourceState, store, videoImporter, importer, scope, messageState, false) }, enabled = !workState.busy) { ChooseImportLabel() }
          if (editor) {
            // The audio import passes true to choose and exists only in editor mode, so playlist
            // users see just one import button.
            TextButton(onClick = { choose(workState, transport, importAsAudioState, associateState, showAudioSourceState, store, videoImporter, importer, scope, messageState, true) }, enabled = !workState.busy) { ChooseAudioLabel() }
          }
        }
}
