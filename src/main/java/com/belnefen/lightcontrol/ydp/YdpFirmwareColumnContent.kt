/*
 * Renders the firmware update panel from two inputs: a YdpFirmwareView describing the current
 * update session and a YdpState describing the device. actionItems wraps both, plus the click
 * callbacks, in a YdpFirmwareColumnContent and calls its Content inside a Column, while statusItem
 * separately lists device versions and errors. No state changes here: every action is handed to
 * the supplied lambdas. Which controls appear or are enabled is worked out again on each
 * recomposition from the busy, ready, phase and policy flags.
 */
package com.belnefen.lightcontrol.ydp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import com.belnefen.lightcontrol.ink
import kotlin.math.roundToInt

@Composable
private fun CheckButtonLabel(
    state: YdpFirmwareView,
) {
    // The label switches once firmwareChecked is set, so a later press reads as a recheck rather
    // than a first check.
    Text(if (state.firmwareChecked) "重新检查" else "检查固件")
}

@Composable
private fun InstallButtonLabel() {
    Text("继续安装")
}

@Composable
private fun ResumeButtonLabel() {
    Text("查询固件状态")
}

@Composable
private fun CancelButtonLabel() {
    Text("取消更新")
}

@Composable
private fun ExportButtonLabel() {
    Text("导出诊断记录")
}

/**
 * Holds the inputs for one render of the update column and keeps no state of its own; actionItems
 * builds a new instance on every call.
 */
internal class YdpFirmwareColumnContent(
    private val view: YdpFirmwareView,
    private val state: YdpState,
    private val onResume: () -> Unit,
    private val onCancel: () -> Unit,
    private val onExport: () -> Unit,
    private val exportMessage: String,
    private val onCheck: () -> Unit,
    private val onInstall: () -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = view.message.ifBlank { "检查当前设备是否有可用更新" },
                fontSize = 17.sp,
                color = if (view.phase == "error") {
                    MaterialTheme.colorScheme.error
                } else {
                    ink
                },
            )

            // The transfer phase gets a determinate bar. progress is read as a fraction, so 0.456
            // shows as 46% after rounding.
            if (view.phase == "transferring") {
                LinearProgressIndicator(
                    progress = { view.progress },
                    modifier = Modifier.fillMaxWidth(),
                )
                Text(
                    text = "正在传输固件 ${(view.progress * 100).roundToInt()}%",
                    color = ink.copy(alpha = 0.55f),
                    fontSize = 13.sp,
                )
            }

            // Other long-running phases show an indeterminate bar instead, and only while busy;
            // "transferring" is deliberately absent so it never gets two bars.
            if (view.phase in listOf("checking", "downloading", "installing", "reconnecting", "verifying") && view.busy) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }

            view.releases.forEach { release ->
                Column(
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = "${release.target.title} · ${release.versionText}",
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = ink,
                    )
                    if (release.notes.isNotBlank()) {
                        Text(
                            text = release.notes,
                            fontSize = 13.sp,
                            color = ink.copy(alpha = 0.55f),
                        )
                    }
                    // Adding 1023 before the integer division rounds up, so 1025 bytes shows as 2
                    // KB, 1024 as 1 KB and 0 as 0 KB.
                    Text(
                        text = "固件大小：${(release.size + 1023) / 1024} KB",
                        fontSize = 12.sp,
                        color = ink.copy(alpha = 0.55f),
                    )
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Checking needs only a ready device and an idle session, so it stays available
                // when the policy forbids installing.
                OutlinedButton(
                    onClick = onCheck,
                    enabled = state.ready && !view.busy,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(10.dp),
                ) {
                    CheckButtonLabel(view)
                }

                // Install additionally needs the device policy to permit it and at least one
                // listed release; an empty release list keeps it disabled even after a successful
                // check.
                Button(
                    onClick = onInstall,
                    enabled = state.ready && !view.busy && state.policy.permitsInstall && view.releases.isNotEmpty(),
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(10.dp),
                ) {
                    InstallButtonLabel()
                }
            }

            // The resume entry exists only when the policy permits it, and it shares the check
            // button's ready and idle conditions.
            if (state.policy.permitsResume) {
                Button(
                    onClick = onResume,
                    enabled = state.ready && !view.busy,
                ) {
                    ResumeButtonLabel()
                }
            }
            // The cancel button has no enabled condition, so it stays clickable while busy, which
            // is when cancelling is needed.
            if (view.canCancel) {
                OutlinedButton(
                    onClick = onCancel,
                ) {
                    CancelButtonLabel()
                }
            }
            // Export appears once a diagnostic file exists but is disabled during work, so the
            // file is not exported while it may still be written.
            if (view.diagnosticFile != null) {
                TextButton(
                    onClick = onExport,
                    enabled = !view.busy,
                ) {
                    ExportButtonLabel()
                }
            }
            if (view.diagnosticError) {
                Text(
                    text = "本次诊断记录未完整保存。请检查手机存储空间。",
                    fontSize = 13.sp,
                    color = MaterialTheme.colorScheme.error,
                )
            }
            if (exportMessage.isNotBlank()) {
                Text(
                    text = exportMessage,
                    fontSize = 13.sp,
                )
            }
            // This power warning keys off the device policy state, not the view phase, and is
            // hidden while busy, when the busy notice below shows instead.
            if (state.policy.state in listOf("error", "unknown", "staging", "installing") && !view.busy) {
                Text(
                    text = "请保持正常供电并刷新设备状态。仅在设备明确允许时提供继续安装入口。",
                    fontSize = 13.sp,
                    color = MaterialTheme.colorScheme.error,
                )
            }
            // Either flag is enough: the view may be idle while the device still reports an update
            // in progress.
            if (view.busy || state.updating) {
                Text(
                    text = "关闭页面不会取消当前更新，请保持设备正常供电。",
                    fontSize = 13.sp,
                    color = ink.copy(alpha = 0.55f),
                )
            }
        }
    }
}

/** The firmware dialog's actions: the update column for this view and device state. */
@Composable
internal fun actionItems(
    view: YdpFirmwareView,
    state: YdpState,
    onCheck: () -> Unit,
    onInstall: () -> Unit,
    onResume: () -> Unit,
    onCancelDownload: () -> Unit,
    onExport: () -> Unit,
    exportMessage: String,
) {
    Column {
        // The constructor is positional and its order differs from this function's parameters;
        // onCancelDownload must land in the onCancel slot. with() puts the instance in scope so
        // its member extension Content can run inside this Column's scope.
        with(YdpFirmwareColumnContent(view, state, onResume, onCancelDownload, onExport, exportMessage, onCheck, onInstall)) {
            Content()
        }
    }
}

/** The device's side of an update: its versions and what its update state allows. */
@Composable
internal fun statusItem(state: YdpState) {
    // Blank version fields show a placeholder instead of an empty value.
    val device = state.section("device")
    val policy = state.policy
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(state.name, color = ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        Text("蓝牙版本：${device.optString("esp_fw").ifBlank { "未回传" }}", color = ink, fontSize = 13.sp)
        Text("主控版本：${device.optString("ciu_fw").ifBlank { "未回传" }}", color = ink, fontSize = 13.sp)
        Text("升级状态：${policy.state}", color = ink, fontSize = 13.sp)
        (state.controlLock ?: policy.error)?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
        // The general state error is shown separately, so it can appear alongside the lock or
        // policy message.
        if (state.error.isNotBlank()) Text(state.error, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
    }
}
