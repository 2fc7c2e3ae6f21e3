/*
 * Builds the settings rows of a studio card inside a column the caller supplies. In editor mode it
 * shows a loop switch, and in every mode a music-follow switch and a device row. Switch values
 * come from the loop state and the transport. The device button pauses playback before handing
 * control back through the callback.
 */
package com.belnefen.lightcontrol.studio

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

class StudioCardRows(
    private val editor: Boolean,
    private val editorLoopDelegate: MutableState<Boolean>,
    private val transport: StudioTransport,
    private val context: Context,
    private val deviceReady: Boolean,
    private val deviceName: String,
    private val onChooseDevices: (Boolean) -> Unit,
) {
    /**
     * Declared as an operator, so callers can write rows(this) inside their own Column block.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        with(scope) {
        // The loop row appears only when editor is true, and the switch writes straight into the
        // shared loop state.
        if (editor) Row(Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) { Text("循环播放", Modifier.weight(1f)); Switch(checked = editorLoopDelegate.value, onCheckedChange = { editorLoopDelegate.value = it }) }
        Row(Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text("灯光跟随", Modifier.weight(1f))
            // The checked state is read from transport.followsMusic, so the switch shows whatever
            // the transport last accepted from follow.
            Switch(checked = transport.followsMusic, onCheckedChange = {
                transport.follow(it)
                // Persist the follow setting so it survives restarts
                context.getSharedPreferences("LightStudio", Context.MODE_PRIVATE).edit()
                    .putBoolean("follows-music", it).apply()
            })
        }
        Row(Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // A placeholder replaces deviceName whenever deviceReady is false, even if a name was
            // passed.
            Text(if (deviceReady) deviceName else "尚未选择在线设备", Modifier.weight(1f), fontSize = 12.sp)
            // Playback is paused first so nothing keeps playing while devices are being chosen.
            // The editor flag tells the callback which mode opened the chooser.
            TextButton(onClick = {
                transport.pause()
                onChooseDevices(editor)
            }) { Icon(Icons.Default.Bluetooth, "选择设备", tint = MaterialTheme.colorScheme.primary) }
        }
        }
    }
}
