/*
 * Shows the device's remote-control permission and lets the user pick a new one. The editor value
 * 2 marks edit mode. remoteBase and policy are shared with the caller, which holds the draft.
 */
package com.belnefen.lightcontrol

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.belnefen.lightcontrol.protocol.A3DeviceDetails

@Composable
internal fun ColumnScope.A3DetailsPermissionSection(
    details: A3DeviceDetails,
    editor: MutableIntState,
    remoteBase: MutableIntState,
    policy: MutableIntState
) {
    val labels = mapOf(1 to "禁止所有遥控", 2 to "允许所有遥控", 3 to "仅已配对遥控")
    val current = details.remotePolicy
    // A null remotePolicy means no permission has been read yet, so the section shows only a
    // prompt to refresh.
    if (current == null) Text("尚未读取权限，请先刷新。") else {
        // Any code other than 1, 2 or 3 gets the unknown label instead of an empty row.
        A3InfoRow("当前权限", labels[current] ?: "未知")
        // The button below copies the current code into remoteBase and policy before it sets edit
        // mode, so the choice starts from the device's value.
        if (editor.intValue == 2) {
            val selected = policy.intValue
            A3Choice("允许范围", selected, labels) {
                policy.intValue = it
            }
        }
        else TextButton(
            onClick = {
                remoteBase.intValue = current
                policy.intValue = current
                editor.intValue = 2
            }
        ) { Text("高级修改远程控制权限") }
    }
}
