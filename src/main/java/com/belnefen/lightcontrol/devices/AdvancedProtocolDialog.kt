/*
 * Shows a modal dialog that collects a four-digit passcode and passes it to onSubmit. The caller
 * owns busy and message, so progress and results come from outside state. While busy, dismissal,
 * both buttons and the field are disabled.
 */
package com.belnefen.lightcontrol.devices

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation

@Composable
fun AdvancedProtocolDialog(
    busy: Boolean,
    message: String,
    onDismiss: () -> Unit,
    onSubmit: (String) -> Unit,
) {
    // Held only by remember in composition, so the passcode resets whenever the dialog leaves
    // composition.
    var passcode by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = { TextButton(onClick = { val value = passcode; passcode = ""; onSubmit(value) }, enabled = !busy && passcode.length == 4) { Text("开启") } },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busy) { Text("取消") } },
        title = { Text("开启开发调试协议") },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("输入四位开发测试口令，从服务器获取可用协议。")
                // Input is reduced to the digits 0 to 9 and truncated, so pasting "12a345" filters
                // to "12345" and keeps "1234".
                OutlinedTextField(
                    value = passcode,
                    onValueChange = { passcode = it.filter { c -> c in '0'..'9' }.take(4) },
                    enabled = !busy,
                    label = { Text("测试口令") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true,
                )
                if (busy) LinearProgressIndicator()
                if (message.isNotBlank()) Text(message)
            }
        },
    )
}
