package com.belnefen.lightcontrol.studio

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

private class TimelineClipMenu(
    private val transport: StudioTransport,
    private val program: StudioProgram,
    private val editingScope: StudioRange?,
    private val editRevision: StudioEditRevision,
    private val focusedGroupIdState: MutableState<String?>,
    private val scope: CoroutineScope,
    private val store: StudioStore,
    private val history: StudioHistory,
    private val clip: StudioClip?,
    private val clipMoreMenuState: MutableState<Boolean>,
    private val messageState: MutableState<String?>,
    private val selectedState: MutableState<String?>,
    private val workState: StudioWorkState,
    private val historyVersionState: MutableIntState,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) = with(columnScope) {
        DropdownMenuItem(
            text = { Text("插入当前位置") },
            onClick = remember(transport, program, editingScope, editRevision, focusedGroupIdState, scope, store, history) {
                onClick@{
                    // The menu closes first, so it also closes when the edit is refused.
                    clipMoreMenuState.value = false
                    // Clamping to the last millisecond keeps the start inside the program even
                    // when playback sits at the very end. With durationMs 10000 and position
                    // 10000, startMs becomes 9999.
                    val startMs = transport.position.coerceAtMost(program.durationMs - 1)
                    // While a repeat group is locked, only positions inside it may be edited.
                    if (editingScope != null && !(startMs < editingScope.endMs && editingScope.startMs <= startMs)) {
                        messageState.value = "正在编辑重复组，请先取消锁定后再编辑其他位置。"
                        return@onClick
                    }
                    // Length is capped at 3000 ms and never runs past the locked group or the
                    // program end. With a scope ending at 5000 and startMs 4000, the clip is 1000
                    // ms long.
                    val newClip = StudioClip(
                        startMs = startMs,
                        durationMs = (editingScope?.endMs ?: program.durationMs).let { limit -> (limit - startMs).coerceAtMost(3_000) },
                        color = StudioColor.purple,
                        manuallyEdited = true,
                    )
                    // The new clip is selected only after the edit has been applied.
                    editProgram(
                        workState = workState,
                        transport = transport,
                        editRevision = editRevision,
                        message = messageState,
                        focusedGroupId = focusedGroupIdState,
                        editingScope = editingScope,
                        history = history,
                        historyVersion = historyVersionState,
                        selectedClipId = selectedState,
                        scope = scope,
                        store = store,
                        afterApplied = { selectedState.value = newClip.id },
                    ) { currentProgram ->
                        StudioEditing.place(currentProgram, newClip)
                    }
                }
            },
        )
        // Merging is computed once per program and scope, and the same result drives both the
        // enabled flag and the applied edit.
        val coalescedProgram = remember(program, editingScope) {
            StudioEditing.coalesced(program, editingScope)
        }
        val coalescedClipCount = coalescedProgram.size
        // Merging is offered only when it actually reduces the clip count.
        val coalescedResult = coalescedClipCount < program.clips.size
        DropdownMenuItem(
            text = { Text("合并重复项") },
            enabled = coalescedResult,
            onClick = remember(clip, transport, editRevision, focusedGroupIdState, scope, store, editingScope, history, coalescedProgram) {
                onClick@{
                    clipMoreMenuState.value = false
                    // The start is captured before the edit so the merged clip covering that time
                    // can be selected afterwards. If there is no clip or nothing covers it, the
                    // selection is cleared.
                    val focusedTime = clip?.startMs
                    editProgram(
                        workState = workState,
                        transport = transport,
                        editRevision = editRevision,
                        message = messageState,
                        focusedGroupId = focusedGroupIdState,
                        editingScope = editingScope,
                        history = history,
                        historyVersion = historyVersionState,
                        selectedClipId = selectedState,
                        scope = scope,
                        store = store,
                        afterApplied = {
                            selectedState.value =
                                focusedTime?.let { time -> coalescedProgram.firstOrNull { time in it.startMs until it.endMs }?.id }
                        },
                    ) { currentProgram ->
                        currentProgram.withClips(coalescedProgram)
                    }
                }
            },
        )
    }
}
