/*
 * Shows a full-screen firmware upgrade dialog for a YdpSession. YdpFirmwareDialog collects the
 * session's state and firmware view and hands them to YdpFirmwareContent, which draws a header and
 * a list with a status item and an action item. Install, resume and cancel do not touch the
 * firmware directly: each raises a local flag that opens a confirmation dialog, and only that
 * dialog's confirm button calls the firmware. Check calls firmware.check with no confirmation.
 * Export stores the diagnostic file, opens the system create-document picker, and the picker's
 * result copies the file and reports the outcome through exportMessage.
 */
package com.belnefen.lightcontrol.ydp

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.belnefen.lightcontrol.AppGradientBackground
import com.belnefen.lightcontrol.ink
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun YdpFirmwareDialog(session: YdpSession, onClose: () -> Unit) {
    // collectAsState recomposes the dialog whenever the session emits a new state or firmware
    // view.
    val state by session.state.collectAsState()
    val firmware = session.firmware
    val view by firmware.view.collectAsState()
    // Each flag is true while its confirmation dialog is shown, and every button or dismissal of
    // that dialog sets it back to false.
    var confirmInstall by remember { mutableStateOf(false) }
    var confirmCancelDownload by remember { mutableStateOf(false) }
    var confirmResume by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keeps the file chosen at Export time across the trip to the picker, since the launcher
    // callback only receives the picked Uri.
    val pendingExport = remember { mutableStateOf<File?>(null) }
    val exportMessage = remember { mutableStateOf("") }
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/x-ndjson"),
    ) { uri ->
        val source = pendingExport.value
        // A null uri means the picker was dismissed. A null source means the view had no
        // diagnostic file when Export was pressed. In either case nothing is written and
        // exportMessage keeps its old text.
        if (uri != null && source != null) {
            // Copy the diagnostic log into the document the user picked
            scope.launch {
                // Any exception from opening or copying becomes the failure text, including the
                // one raised when openOutputStream returns null, so nothing escapes the coroutine.
                exportMessage.value = try {
                    // Runs the copy off the main thread, and use closes both streams even when the
                    // copy throws.
                    withContext(Dispatchers.IO) {
                        context.contentResolver.openOutputStream(uri)?.use { output ->
                            source.inputStream().use { input -> input.copyTo(output) }
                        } ?: error("无法写入导出文件")
                    }
                    "诊断日志已导出"
                } catch (e: Exception) {
                    "导出失败：${e.message}"
                }
            }
        }
    }

    YdpFirmwareContent(
        state = state,
        view = view,
        exportMessage = exportMessage.value,
        onClose = onClose,
        onCheck = firmware::check,
        onInstall = { confirmInstall = true },
        onResume = { confirmResume = true },
        onCancel = { confirmCancelDownload = true },
        onExport = {
            pendingExport.value = view.diagnosticFile
            exportLauncher.launch("夭光升级诊断-${System.currentTimeMillis()}.jsonl")
        },
    )

    // firmware.install runs only from the confirm button, after the flag is cleared so the dialog
    // closes.
    if (confirmInstall) {
        AlertDialog(
            onDismissRequest = { confirmInstall = false },
            confirmButton = { TextButton({ confirmInstall = false; firmware.install() }) { Text("确认刷机") } },
            dismissButton = { TextButton({ confirmInstall = false }) { Text("取消") } },
            title = { Text("确认固件刷机") },
            text = { Text("刷机期间请保持手机和灯控可通信，不要断电、锁屏、退出界面或切换连接。") },
        )
    }

    // Dismissing or choosing to keep downloading only clears the flag, and firmware.cancel is
    // never called on those paths.
    if (confirmCancelDownload) {
        AlertDialog(
            onDismissRequest = { confirmCancelDownload = false },
            confirmButton = { TextButton({ confirmCancelDownload = false; firmware.cancel() }) { Text("取消下载") } },
            dismissButton = { TextButton({ confirmCancelDownload = false }) { Text("继续下载") } },
            title = { Text("确认取消固件下载？") },
            text = { Text("未完成的固件下载会停止，已写入的下载缓存可保留，稍后可重新检查继续固件下载。") },
        )
    }

    // firmware.resume is reached only through this dialog's confirm button.
    if (confirmResume) {
        AlertDialog(
            onDismissRequest = { confirmResume = false },
            confirmButton = { TextButton({ confirmResume = false; firmware.resume() }) { Text("继续升级") } },
            dismissButton = { TextButton({ confirmResume = false }) { Text("返回") } },
            title = { Text("继续固件升级？") },
            text = { Text("继续后会继续固件课程数据上传，并在上传完成后执行刷机。上传期间请保持手机和灯控可通信，不要断电、锁屏或退出界面。") },
        )
    }
}

@Composable
fun YdpFirmwareContent(
    state: YdpState,
    view: com.belnefen.lightcontrol.ydp.YdpFirmwareView,
    exportMessage: String,
    onClose: () -> Unit,
    onCheck: () -> Unit,
    onInstall: () -> Unit,
    onResume: () -> Unit,
    onCancel: () -> Unit,
    onExport: () -> Unit,
) {
    // A back press or a tap outside calls onClose, the same as the Close button in the header.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The dark gradient is chosen when the theme background's luminance is under 0.5. For
            // example, luminance 0.1 gives dark = true and 0.9 gives false.
            AppGradientBackground(dark = MaterialTheme.colorScheme.background.luminance() < 0.5f)
            Column(Modifier.fillMaxSize().safeDrawingPadding()) {
                Box(Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 12.dp)) {
                    Text("固件升级", color = ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.align(Alignment.Center))
                    TextButton(onClick = onClose, modifier = Modifier.align(Alignment.CenterEnd)) { Text("关闭") }
                }

                // The status item comes first and the actions below it, with 16dp between them and
                // 18dp padding around the list.
                LazyColumn(contentPadding = PaddingValues(18.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    item { statusItem(state = state) }
                    item { actionItems(view = view, state = state, onCheck = onCheck, onInstall = onInstall, onResume = onResume, onCancelDownload = onCancel, onExport = onExport, exportMessage = exportMessage) }
                }
            }
        }
    }
}
