/*
 * Shows an editing dialog for a transmitter configuration and hands the result back through
 * callbacks. It keeps a local draft of the configuration and lets the user edit each color's name,
 * RGB hex value and one-character shortcut key, and each action's key and optional color. The
 * color list can grow to 15 entries and shrink to 9. The draft reaches onSave with false only
 * after validate() succeeds. A second confirmation dialog sends the baseline with true. While busy
 * is set, every control in the main dialog is disabled and outside taps are ignored.
 */
package com.belnefen.lightcontrol.transmitter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun TxConfigurationDialog(
    baseline: TxConfiguration,
    busy: Boolean,
    status: String,
    onDismiss: () -> Unit,
    onSave: (TxConfiguration, Boolean) -> Unit,
) {
    // Keyed on baseline, so when the caller passes a new baseline the draft is rebuilt from it and
    // any unsaved edits are dropped.
    var draft by remember(baseline) { mutableStateOf(baseline) }
    // Not keyed on baseline, so an earlier validation message and a pending reset confirmation
    // survive a baseline change.
    var saveError by remember { mutableStateOf<String?>(null) }
    var confirmReset by remember { mutableStateOf(false) }

    // Dismissing by tapping outside or pressing back is ignored while busy, so an in-progress save
    // cannot be abandoned that way.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text("按灯配置") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(status)
                Text("名称最多 24 个 UTF-8 字节；快捷键支持数字和字母，留空表示不绑定。", fontSize = 12.sp)

                // Edits replace the whole colors list with a copy in which only the item at this
                // index is changed, so the new draft value triggers recomposition.
                draft.colors.forEachIndexed { index, color ->
                    OutlinedTextField(
                        value = color.name,
                        onValueChange = { value ->
                            draft = draft.copy(
                                colors = draft.colors.mapIndexed { itemIndex, item ->
                                    if (itemIndex == index) item.copy(name = value) else item
                                },
                            )
                        },
                        label = { Text("灯色 ${index + 1} 名称") },
                        singleLine = false,
                        enabled = !busy,
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Input is uppercased, stripped to hex digits and cut to six characters:
                        // "#8b5cf6ff" becomes "#8B5CF6FF", then "8B5CF6FF", then "8B5CF6". Shorter
                        // values are kept as typed and left to validate().
                        OutlinedTextField(
                            value = color.color,
                            onValueChange = { value ->
                                val hex = value
                                    .uppercase()
                                    .filter { it in "0123456789ABCDEF" }
                                    .take(6)
                                draft = draft.copy(
                                    colors = draft.colors.mapIndexed { itemIndex, item ->
                                        if (itemIndex == index) item.copy(color = hex) else item
                                    },
                                )
                            },
                            label = { Text("RGB") },
                            modifier = Modifier.weight(2f),
                            singleLine = false,
                            enabled = !busy,
                        )
                        // "-" marks an unbound shortcut key and is shown as an empty field.
                        OutlinedTextField(
                            value = if (color.key == "-") "" else color.key,
                            onValueChange = { value ->
                                draft = draft.copy(
                                    colors = draft.colors.mapIndexed { itemIndex, item ->
                                        if (itemIndex == index) item.copy(key = value.take(1)) else item
                                    },
                                )
                            },
                            label = { Text("快捷键") },
                            modifier = Modifier.weight(1f),
                            singleLine = false,
                            enabled = !busy,
                        )
                    }
                    // The delete button appears only while there are more than 9 colors, so the
                    // dialog can never reduce the list below 9.
                    if (draft.colors.size > 9) {
                        TextButton(
                            enabled = !busy,
                            onClick = {
                                draft = draft.copy(
                                    colors = draft.colors.filterIndexed { itemIndex, _ ->
                                        itemIndex != index
                                    },
                                )
                            },
                        ) {
                            Text("删除")
                        }
                    }
                }
                // Adding is offered only below 15 colors, so the list tops out at 15. New entries
                // get a default name and color, and "-" as an unbound key.
                if (draft.colors.size < 15) {
                    TextButton(
                        enabled = !busy,
                        onClick = {
                            draft = draft.copy(
                                colors = draft.colors + TxConfigColor("自定义", "8B5CF6", "-"),
                            )
                        },
                    ) {
                        Text("添加灯色")
                    }
                }

                // Maps known action ids to display labels. Ids missing from the map fall back to
                // the raw id in the shortcut label.
                val builtInNames = mapOf(
                    "hold" to "常亮",
                    "fastflash" to "快闪",
                    "breath" to "呼吸",
                    "chase" to "追逐",
                    "alternate" to "交替",
                    "purpleflow" to "固定色流光",
                    "purplewave" to "固定色波浪",
                    "purplepulse" to "固定色脉冲",
                    "rainbow" to "彩虹",
                    "rgb" to "RGB",
                    "off" to "熄灭",
                )
                // Action edits match on id rather than position, so every action sharing an id
                // receives the same change. A key field keeps only the first typed character, and
                // clearing it stores an empty string rather than "-".
                draft.actions.forEach { action ->
                    OutlinedTextField(
                        value = if (action.key == "-") "" else action.key,
                        onValueChange = { value ->
                            draft = draft.copy(
                                actions = draft.actions.map { item ->
                                    if (item.id == action.id) item.copy(key = value.take(1)) else item
                                },
                            )
                        },
                        label = { Text("${builtInNames[action.id] ?: action.id} 快捷键") },
                        singleLine = false,
                        enabled = !busy,
                    )
                    // The color field exists only for actions whose color is non-null. Clearing it
                    // stores an empty string rather than null, so the field stays visible.
                    if (action.color != null) {
                        OutlinedTextField(
                            value = action.color.orEmpty(),
                            onValueChange = { value ->
                                val hex = value
                                    .uppercase()
                                    .filter { it in "0123456789ABCDEF" }
                                    .take(6)
                                draft = draft.copy(
                                    actions = draft.actions.map { item ->
                                        if (item.id == action.id) item.copy(color = hex) else item
                                    },
                                )
                            },
                            label = { Text("${builtInNames[action.id]} 颜色") },
                            singleLine = false,
                            enabled = !busy,
                        )
                    }
                }

                // Shows the message from the last failed validate() call. A successful save clears
                // it.
                saveError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                TextButton(
                    enabled = !busy,
                    onClick = { confirmReset = true },
                ) {
                    Text("恢复出厂配置")
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !busy,
                onClick = {
                    runCatching {
                        // Any exception thrown here is caught. Its message becomes saveError, or
                        // null if it has none, in which case no text is shown.
                        draft.validate()
                    }.onSuccess {
                        saveError = null
                        // The false flag marks an ordinary save of the edited draft.
                        onSave(draft, false)
                    }.onFailure {
                        saveError = it.message
                    }
                },
            ) {
                Text("保存")
            }
        },
        dismissButton = {
            TextButton(enabled = !busy, onClick = onDismiss) {
                Text("取消")
            }
        },
    )

    // The confirmation dialog's buttons do not check busy. Confirming clears the flag before
    // calling onSave, so the dialog closes even if the callback keeps running.
    if (confirmReset) {
        AlertDialog(
            onDismissRequest = { confirmReset = false },
            title = { Text("恢复出厂配置") },
            text = { Text("将重置颜色、快捷键、按钮绑定和按钮颜色。") },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmReset = false
                        onSave(baseline, true)
                    },
                ) {
                    Text("确认恢复")
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmReset = false }) {
                    Text("取消")
                }
            },
        )
    }
}
