package com.belnefen.lightcontrol

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.belnefen.lightcontrol.ydp.YdpDeviceDetails
import com.belnefen.lightcontrol.ydp.YdpEffectPanel
import com.belnefen.lightcontrol.ydp.YdpRhythmColorConsole
import com.belnefen.lightcontrol.ydp.YdpRhythmFixedColorConsole
import com.belnefen.lightcontrol.ydp.YdpRhythmPanel
import com.belnefen.lightcontrol.ydp.YdpSession
import com.belnefen.lightcontrol.ydp.isYdp92

/**
 * The YDP light's console on the light screen: its effect grid in the effect mode, its sound
 * control, sensitivity and rhythm palette in the rhythm mode, and its device details (the state
 * it reports, section by section, and the firmware update) while the structure settings are open.
 */
@Composable
internal fun LightHomeYdpConsole(mode: LightPanelMode, session: YdpSession, structureSettingsVisible: MutableState<Boolean>) {
    val state by session.state.collectAsState()
    when (mode) {
        LightPanelMode.Effect -> Box(Modifier.fillMaxWidth().height(420.dp)) { YdpEffectPanel(session) }
        LightPanelMode.Rhythm -> {
            Box(Modifier.fillMaxWidth().height(640.dp)) { YdpRhythmPanel(session) }
            // Main firmware 0x92 keeps one global palette; later firmware colours each sound effect.
            if (state.isYdp92) YdpRhythmFixedColorConsole(session) else YdpRhythmColorConsole(session)
        }
        else -> Unit
    }
    OutlinedButton(onClick = { structureSettingsVisible.value = true }, modifier = Modifier.fillMaxWidth()) { Text("设备详情") }
    if (structureSettingsVisible.value) {
        Dialog(
            onDismissRequest = { structureSettingsVisible.value = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Column(Modifier.fillMaxSize().safeDrawingPadding().verticalScroll(rememberScrollState()).padding(16.dp)) {
                TextButton(onClick = { structureSettingsVisible.value = false }) { Text("关闭") }
                YdpDeviceDetails(session)
            }
        }
    }
}
