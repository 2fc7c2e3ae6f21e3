/*
 * Shows the A3 device's settings pages for microphone, timers and details, picked by kind. Each
 * page keeps its edits in remembered Compose state and builds an A3Operation only when a button is
 * pressed. It then hands the operation to a shared send callback. That callback turns the Boolean
 * result of control.send into a feedback line. A non-blank confirmation in control.details later
 * replaces that line.
 */
package com.belnefen.lightcontrol

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.belnefen.lightcontrol.protocol.A3Layout
import com.belnefen.lightcontrol.protocol.A3Microphone
import com.belnefen.lightcontrol.protocol.A3Operation
import com.belnefen.lightcontrol.protocol.A3TimerSlot
import com.belnefen.lightcontrol.protocol.LightRgbColor
import java.time.LocalDateTime

@Composable
internal fun A3SettingsContent(kind: A3EditorKind, control: A3UiControl, initialBrightness: Int) {
    var feedback by remember { mutableStateOf("") }
    // Keyed on the confirmation text, so a new non-blank readback replaces the submission message,
    // while a blank one leaves the current feedback in place.
    LaunchedEffect(control.details.confirmation) { if (control.details.confirmation.isNotBlank()) feedback = control.details.confirmation }
    // A true result from control.send shows that the request awaits readback confirmation. A false
    // result asks the user to refresh device info and retry with a single target.
    fun send(operation: A3Operation) { feedback = if (control.send(operation)) "请求已提交，等待读回确认" else "未发送，请刷新设备信息并确认唯一目标后重试" }
    // Any other kind renders no content.
    when (kind) {
        A3EditorKind.MICROPHONE -> A3Mic(control, initialBrightness, feedback, ::send)
        A3EditorKind.TIMERS -> A3Timers(control, feedback, ::send)
        A3EditorKind.DETAILS -> A3Details(control, feedback, ::send)
        else -> {}
    }
}

@Composable
private fun A3Mic(control: A3UiControl, brightness: Int, feedback: String, send: (A3Operation) -> Unit) {
    // The remember has no key, so the brightness seeds the microphone settings only on first
    // composition; later brightness values do not reset m.
    var m by remember { mutableStateOf(A3Microphone(brightness = brightness)) }
    A3Page(
        feedback,
        {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Both buttons send the same current settings m and differ only in the enabled
                // flag, false here and true on the weighted button.
                OutlinedButton(onClick = { send(A3Operation.Microphone(m.copy(enabled = false))) }) { micOutlinedButtonLabel() }
                Button(onClick = { send(A3Operation.Microphone(m.copy(enabled = true))) }, modifier = Modifier.weight(1f)) { micButtonLabel() }
            }
        }
    ) { A3Section("设备采音") { a3MicDeviceContent(control, m) { m = it } }; A3Section("配色") { a3MicColorContent(m) { m = it } }; A3Section("响应") { a3MicResponseContent(m) { m = it } } }
}

/**
 * The label takes all remaining width, so the value sits at the end of the row at its natural
 * width.
 */
@Composable
fun A3InfoRow(label: String, value: String) = Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) { Text(label, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium); Text(value, style = MaterialTheme.typography.bodyMedium) }

@Composable
private fun A3Details(control: A3UiControl, feedback: String, send: (A3Operation) -> Unit) {
    val state = control.details
    // This count is what layout.valid checks against; with no identity loaded it is 0.
    val count = control.identity?.ledVersion ?: 0
    val stripEditor = remember { mutableIntStateOf(0) } // 0 无编辑，1 灯带配置，2 遥控策略
    val originalLayout = remember { mutableStateOf<A3Layout?>(null) }; val layout = remember { mutableStateOf<A3Layout?>(null) }
    // Both start at 1 and are written by the remote section; the apply button sends them as a
    // pair.
    val remoteOriginalMap = remember { mutableIntStateOf(1) }; val policy = remember { mutableIntStateOf(1) }
    A3Page(
        feedback,
        {
            // With no editor open, only a hint is shown. Cancel just returns to mode 0 without
            // sending anything.
            if (stripEditor.intValue == 0) Text("配置操作在各项高级设置内单独保存。", style = MaterialTheme.typography.bodySmall)
            else Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(onClick = { stripEditor.intValue = 0 }) { detailsResetButtonLabel() }
                // In mode 1 a LayoutChange is sent only when both the original and edited layouts
                // exist. In mode 2 a RemotePolicy is sent. The button is always enabled in mode 2,
                // but in mode 1 a null or invalid layout disables it.
                Button(onClick = { val original = originalLayout.value; val current = layout.value; if (stripEditor.intValue == 1 && original != null && current != null) send(A3Operation.LayoutChange(original, current)); if (stripEditor.intValue == 2) send(A3Operation.RemotePolicy(remoteOriginalMap.intValue, policy.intValue)) }, enabled = if (stripEditor.intValue == 2) true else layout.value?.valid(count) == true, modifier = Modifier.weight(1f)) { a3DetailsApplyButtonLabel(stripEditor) }
            }
        }
    ) {
        A3Section("设备信息") { a3DetailsDeviceInfoContent(control) }
        A3Section("灯带配置") { a3DetailsStripContent(state, count, stripEditor, originalLayout, layout) }
        A3Section("2.4G 遥控") { a3DetailsRemoteContent(state, stripEditor, remoteOriginalMap, policy) }
    }
}

@Composable
private fun A3Timers(control: A3UiControl, feedback: String, send: (A3Operation) -> Unit) {
    val context = LocalContext.current; val state = control.details
    // editing is -1 while no slot is open; original keeps the whole list as it was when editing
    // began, for building the change.
    val editing = remember { mutableIntStateOf(-1) }; val original = remember { mutableStateOf<List<A3TimerSlot>?>(null) }
    val at = remember { mutableStateOf(LocalDateTime.now().plusMinutes(5).withSecond(0)) }; val repeat = remember { mutableIntStateOf(0) }
    val action = remember { mutableIntStateOf(0) }; val effect = remember { mutableIntStateOf(1) }; val speed = remember { mutableIntStateOf(50) }
    val brightness = remember { mutableIntStateOf(15) }; val color = remember { mutableStateOf(LightRgbColor(255, 0, 0)) }; val off = remember { mutableIntStateOf(5) }
    val deleteIndex = remember { mutableIntStateOf(-1) }; val unknown = remember { mutableStateOf(false) }; val replaceUnknown = remember { mutableStateOf(false) }
    // Loads slot index from snapshot into every editor field. The index must be inside snapshot or
    // the lookup throws.
    fun edit(index: Int, snapshot: List<A3TimerSlot>) {
        val t = snapshot[index]; editing.intValue = index; original.value = snapshot
        at.value = LocalDateTime.now().plusMinutes(5).withSecond(0); repeat.intValue = t.repeatMask and 0xfe
        // A repeating slot keeps the default date with the slot's hour and minute. A one-shot slot
        // builds a full date from fields 1 to 5, with 2000 added to field 1. An impossible value,
        // such as month 13, throws, and the default time is kept.
        if (!t.empty) at.value = runCatching {
            if (repeat.intValue != 0) at.value.withHour(t.hour).withMinute(t.minute)
            else LocalDateTime.of(t.fields[1] + 2000, t.fields[2], t.fields[3], t.fields[4], t.fields[5])
        }.getOrElse { at.value }
        action.intValue = when {
            !t.on -> 0
            t.actionMode == 0x61 -> 2
            t.actionMode == 0x25 -> 3
            else -> 1
        }
        // Because && binds tighter than ||, field 10 counts as bad only when it is outside 1..100
        // and also not 255.
        unknown.value = (t.on && t.actionMode !in listOf(0x00, 0x61, 0x25)) || (t.repeatMask and 0x01) != 0 || (action.intValue == 3 && (t.fields[9] !in 1..100 || t.fields[10] !in 1..100 && t.fields[10] != 255 || t.fields[11] !in 0..100))
        replaceUnknown.value = false
        // An effect value outside 1..100 that is not 255, such as 0, falls back to 1.
        effect.intValue = if (action.intValue == 3) t.fields[10].takeIf { it in 1..100 || it == 255 } ?: 1 else 1
        // Out-of-range values are clamped rather than rejected, so a stored speed of 150 shows as
        // 100.
        speed.intValue = if (action.intValue == 3) t.fields[9].coerceIn(1, 100) else 50
        brightness.intValue = if (action.intValue == 3) t.fields[11].coerceIn(0, 100) else 15
        // The colour comes from fields 9 to 11 only for the colour action; otherwise it resets to
        // red.
        color.value = if (action.intValue == 2) LightRgbColor(t.fields[9], t.fields[10], t.fields[11]) else LightRgbColor(255, 0, 0)
    }
    A3Page(
        feedback,
        {
            // The editor shares every state holder with edit, so values loaded there appear in the
            // form and are what it sends.
            a3TimersEditor(editing, original, unknown, replaceUnknown, repeat, at, action, effect, speed, brightness, color, send)
        }
    ) { a3TimersList(state, control, editing, ::edit, send, deleteIndex, context, off) }
    // The dialog stays open while deleteIndex is 0 or more. Confirming clears the slot by writing
    // A3TimerSlot.Empty. If no timer list is loaded, nothing is sent, but the dialog still closes.
    if (deleteIndex.intValue >= 0) AlertDialog(onDismissRequest = { deleteIndex.intValue = -1 }, confirmButton = { TextButton(onClick = { state.timers?.let { send(A3Operation.TimerChange(it, deleteIndex.intValue, A3TimerSlot.Empty)) }; deleteIndex.intValue = -1 }) { a3TimersDeleteConfirmLabel() } }, dismissButton = { TextButton(onClick = { deleteIndex.intValue = -1 }) { a3TimersDeleteCancelLabel() } }, title = { Text("删除任务 ${deleteIndex.intValue + 1}？") }, text = { a3TimersDeleteDialogText() })
}
