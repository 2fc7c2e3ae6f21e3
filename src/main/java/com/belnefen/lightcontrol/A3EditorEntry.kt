/*
 * Puts the A3 editors on screen: A3EditorEntry shows one title row per editor kind with an open
 * and close button, or for MULTI a chip per target light, and composes A3SettingsContent while
 * open. A3Page and A3Section lay out pages and groups; the ColumnScope functions fill sections for
 * microphone, device details, strip layout, remote permission and timers, mostly passing
 * caller-owned state holders on. a3Bound wraps a plain value and its callback as a MutableState so
 * sections written against holders can edit a setting the caller keeps. The strip editor's mode is
 * an int the caller holds: 1 while the layout copy is edited, and 2 switches the apply label to
 * remote permission. Timers are split in two: a3TimersList hides its rows while editing.intValue
 * is 0 or more, and a3TimersEditor shows the form for that index and builds the save.
 */
package com.belnefen.lightcontrol

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AssistChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.belnefen.lightcontrol.protocol.A3DeviceDetails
import com.belnefen.lightcontrol.protocol.A3Layout
import com.belnefen.lightcontrol.protocol.A3Microphone
import com.belnefen.lightcontrol.protocol.A3Operation
import com.belnefen.lightcontrol.protocol.A3Query
import com.belnefen.lightcontrol.protocol.A3TimerSlot
import com.belnefen.lightcontrol.protocol.LightRgbColor
import java.time.LocalDateTime

/**
 * One editor of the selected A3 light, as a row that opens it. MULTI lists the lights that can be
 * taken into the control (a tap selects or connects one). Without an A3 light the other kinds show
 * nothing.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun A3EditorEntry(
    kind: A3EditorKind,
    control: A3UiControl? = null,
    brightnessPercent: Int = 100,
    multiTargets: List<A3MultiTarget> = emptyList(),
    onSelectMultiTarget: (String) -> Boolean = { false },
    active: Boolean = true,
) {
    // MULTI does not use the control; it lists targets and returns before the control check.
    if (kind == A3EditorKind.MULTI) {
        // With no targets nothing is composed, not even the title.
        if (multiTargets.isEmpty()) return
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(kind.title, style = MaterialTheme.typography.bodyMedium)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each chip passes its target's address; the Boolean that onSelectMultiTarget
                // returns is ignored here, and inactive entries disable every chip.
                multiTargets.forEach { target ->
                    AssistChip(enabled = active, onClick = { onSelectMultiTarget(target.address) }, label = { Text(target.name) })
                }
            }
        }
        return
    }
    // Every other kind needs a control; with none the entry composes nothing.
    control ?: return
    // Keyed on session and kind, so a new session or another kind starts closed again; the flag is
    // also lost when this entry leaves composition.
    val open = remember(control.sessionKey, kind) { mutableStateOf(false) }
    Column {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(kind.title, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            // The content description puts the open or close word before the title so screen
            // readers name the editor; when inactive the button cannot toggle, yet an editor
            // already open stays open.
            TextButton(
                onClick = { open.value = !open.value },
                enabled = active,
                modifier = Modifier.semantics { contentDescription = (if (open.value) "收起" else "打开") + kind.title },
            ) { Text(if (open.value) "收起" else "打开") }
        }
        // The settings are composed only while open, so anything they remember is discarded on
        // close.
        if (open.value) A3SettingsContent(kind, control, brightnessPercent)
    }
}

/** An A3 editor page: its sections, the device's answer, then the actions. */
@Composable
internal fun A3Page(feedback: String, actions: @Composable () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Order is fixed: the sections, then the feedback only when it is not blank, then the actions.
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        content()
        if (feedback.isNotBlank()) Text(feedback, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
        actions()
    }
}

/** A titled group of settings. */
@Composable
internal fun A3Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title, style = MaterialTheme.typography.titleSmall)
        content()
    }
}

/**
 * Fixed button and dialog labels for the microphone, details and timer pages.
 */
@Composable internal fun micOutlinedButtonLabel() = Text("关闭采音")
@Composable internal fun micButtonLabel() = Text("应用并开启采音")
@Composable internal fun detailsResetButtonLabel() = Text("放弃修改")
/**
 * Strip editor mode 2 labels the button as applying remote permission; any other mode labels it as
 * applying the strip configuration.
 */
@Composable internal fun a3DetailsApplyButtonLabel(stripEditor: MutableIntState) =
    Text(if (stripEditor.intValue == 2) "应用遥控权限" else "应用灯带配置")
@Composable internal fun a3TimersDeleteConfirmLabel() = Text("删除")
@Composable internal fun a3TimersDeleteCancelLabel() = Text("取消")
@Composable internal fun a3TimersDeleteDialogText() = Text("删除后设备将不再执行这个任务。")

/** The setting as a state the sections edit, written back through onChange. */
private fun <T> a3Bound(value: T, onChange: (T) -> Unit): MutableState<T> = mutableStateView({ value }, onChange)

/**
 * a3Bound gets the mic of this composition, so the section sees an edit only after the caller
 * takes it through onChange and recomposes with the new value.
 */
@Composable
internal fun ColumnScope.a3MicDeviceContent(control: A3UiControl, mic: A3Microphone, onChange: (A3Microphone) -> Unit) =
    A3MicControlSection(control, a3Bound(mic, onChange))

/**
 * Same binding as above, for the microphone's colours.
 */
@Composable
internal fun ColumnScope.a3MicColorContent(mic: A3Microphone, onChange: (A3Microphone) -> Unit) =
    A3MicPaletteSection(a3Bound(mic, onChange))

/**
 * Same binding as above, for the microphone's sensitivity.
 */
@Composable
internal fun ColumnScope.a3MicResponseContent(mic: A3Microphone, onChange: (A3Microphone) -> Unit) =
    A3MicSensitivitySection(a3Bound(mic, onChange))

@Composable
internal fun ColumnScope.a3DetailsDeviceInfoContent(control: A3UiControl) {
    // The status row reports read only when the state, layout and remote readbacks are all fresh.
    A3ReadStatus(control, listOf(A3Query.STATE, A3Query.LAYOUT, A3Query.REMOTE))
    A3InfoRow("名称", control.name)
    A3InfoRow("地址", control.address)
    // Firmware and LED versions appear only once an identity is known; the status row likewise
    // needs a status.
    control.identity?.let {
        A3InfoRow("固件版本", it.firmwareVersion.toString())
        A3InfoRow("灯珠版本", it.ledVersion.toString())
    }
    control.status?.let { A3InfoRow("状态", it.toString()) }
}

/** The strip's layout: read, then edited as a copy that is applied against the read one. */
@Composable
internal fun ColumnScope.a3DetailsStripContent(
    state: A3DeviceDetails,
    count: Int,
    stripEditor: MutableIntState,
    originalLayout: MutableState<A3Layout?>,
    layout: MutableState<A3Layout?>,
) {
    val read = state.layout
    // Until the layout has been read there is nothing to edit, so only the hint is shown.
    if (read == null) {
        Text("尚未读取灯带配置，请先刷新。")
        return
    }
    // The read values stay on screen while editing, next to the working copy.
    A3InfoRow("灯珠数", read.points.toString())
    A3InfoRow("分段", read.segments.toString())
    // Mode 1 edits the copy; otherwise a button snapshots the read layout into both the original
    // and the working copy and switches to mode 1.
    if (stripEditor.intValue == 1) {
        // A null working copy falls back to the read layout; each edit copies from current, so
        // changes pile up in layout.value.
        val current = layout.value ?: read
        A3Number("灯珠数", current.points, 1..300) { points -> layout.value = current.copy(points = points) }
        // The order names become an index map, e.g. ["RGB", "GRB"] becomes {0: "RGB", 1: "GRB"},
        // so the chosen order is stored as its index.
        A3Choice("色序", current.order, current.orders.withIndex().associate { it.index to it.value }) { order ->
            layout.value = current.copy(order = order)
        }
        // The check against count only shows a hint; it does not block or undo the edit.
        if (!current.valid(count)) A3Help("当前配置设备不支持。")
    } else TextButton(onClick = {
        originalLayout.value = read
        layout.value = read
        stripEditor.intValue = 1
    }) { Text("修改灯带配置") }
}

@Composable
internal fun ColumnScope.a3DetailsRemoteContent(
    state: A3DeviceDetails,
    stripEditor: MutableIntState,
    remoteOriginalMap: MutableIntState,
    policy: MutableIntState,
) = A3DetailsPermissionSection(state, stripEditor, remoteOriginalMap, policy)

/** The device's timer tasks; a task is edited in the form above the list, or deleted. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.a3TimersList(
    state: A3DeviceDetails,
    control: A3UiControl,
    editing: MutableIntState,
    edit: (Int, List<A3TimerSlot>) -> Unit,
    send: (A3Operation) -> Unit,
    deleteIndex: MutableIntState,
    context: Context,
    off: MutableIntState,
) {
    // The section header is composed first and always, even when no timers have been read.
    A3TimersSectionLambda(control, state)(this)
    val timers = state.timers ?: return
    // While a task is being edited the list is hidden and only the form from a3TimersEditor shows.
    if (editing.intValue >= 0) {
        // The form edits the caller's states; a3TimersEditor saves them.
        return
    }
    timers.forEachIndexed { index, slot ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Tasks are numbered from 1; times are padded to two digits, e.g. hour 7 and minute 5
            // read "07:05".
            Text(
                if (slot.empty) "任务 ${index + 1}：空" else "任务 ${index + 1}：%02d:%02d %s".format(slot.hour, slot.minute, if (slot.on) "开灯" else "关灯"),
                Modifier.weight(1f),
            )
            // The whole list is passed with the index, so the caller can keep it as the original
            // for the save.
            TextButton(onClick = { edit(index, timers) }) { Text(if (slot.empty) "添加" else "编辑") }
            // Delete only records the index; nothing is sent to the device here.
            if (!slot.empty) TextButton(onClick = { deleteIndex.intValue = index }) { Text("删除") }
        }
    }
}

/** The form and the save of the edited timer task. */
@Composable
internal fun a3TimersEditor(
    editing: MutableIntState,
    original: MutableState<List<A3TimerSlot>?>,
    unknown: MutableState<Boolean>,
    replaceUnknown: MutableState<Boolean>,
    repeat: MutableIntState,
    at: MutableState<LocalDateTime>,
    action: MutableIntState,
    effect: MutableIntState,
    speed: MutableIntState,
    brightness: MutableIntState,
    color: MutableState<LightRgbColor>,
    send: (A3Operation) -> Unit,
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    // Remembered without a key, so the delay starts at 5 minutes and keeps its value across edits
    // while this editor stays composed.
    val delayMinutes = remember { mutableIntStateOf(5) }
    if (editing.intValue >= 0) {
        // The form shows only while a task index is being edited and is invoked with the Column as
        // its receiver.
        Column { with(A3TimersSection(context, at, repeat, unknown, replaceUnknown, action, color, effect, speed, brightness, delayMinutes)) { invoke() } }
    }
    // The save lambda is built and invoked on every composition, whether or not a task is being
    // edited.
    A3TimersLambda(editing, send, original, unknown, replaceUnknown, repeat, at, action, color, effect, speed, brightness)()
}
