package com.belnefen.lightcontrol.ydp

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.belnefen.lightcontrol.IosRhythmColorPreview
import com.belnefen.lightcontrol.ui.screens.light.LightRhythmColorConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun rhythmPanelState(state: State<YdpState>) = state.value

private fun rhythmPanelPending(pending: MutableState<Boolean>): Boolean = pending.value

fun setRhythmPanelPending(pending: MutableState<Boolean>, value: Boolean) {
    pending.value = value
}

private fun rhythmPanelChosen(chosen: MutableState<String>): String = chosen.value

fun setRhythmPanelChosen(chosen: MutableState<String>, value: String) {
    chosen.value = value
}

private fun rhythmPanelHold(hold: MutableLongState): Long = hold.longValue

fun setRhythmPanelHold(hold: MutableLongState, value: Long) {
    hold.longValue = value
}

fun rhythmPanelSensitivity(sensitivity: MutableFloatState): Float = sensitivity.floatValue

private fun setRhythmPanelSensitivity(sensitivity: MutableFloatState, value: Float) {
    sensitivity.floatValue = value
}

private fun rhythmPanelEditingSensitivity(editingSensitivity: MutableState<Boolean>): Boolean =
    editingSensitivity.value

fun setRhythmPanelEditingSensitivity(editingSensitivity: MutableState<Boolean>, value: Boolean) {
    editingSensitivity.value = value
}

private fun rhythmPanelSendClick(
    scope: CoroutineScope,
    pending: MutableState<Boolean>,
    session: YdpSession,
    effect: YdpAudioEffect,
    chosen: MutableState<String>,
    hold: MutableLongState,
) {
    // Set before launching so the pending state shows before the request starts.
    pending.value = true
    scope.launch {
        rhythmPanelRequest(session, effect, chosen, hold, pending)
    }
}

@Composable
fun YdpRhythmColorConsole(session: YdpSession) {
    val state by session.state.collectAsState()

    fun readPalette(): LightRhythmColorConfig = state.section("audio").readPalette()

    val audio = state.section("audio")
    val effect = audio.optString("effect")
    // Compared with true, so a missing or non-boolean value counts as unsupported.
    val supported = audio.opt("palette_supported") == true
    val enabled = state.connected && state.ready && supported
        && audio.opt("enabled") == true && effect.isNotBlank() && state.controlLock == null
    // Keyed on session and effect, so switching either drops the draft and resets busy, error and
    // the readback mark.
    var draft by remember(session, effect) {
        mutableStateOf(readPalette())
    }
    var editing by remember(session, effect) { mutableStateOf(false) }
    var busy by remember(session, effect) { mutableStateOf(false) }
    var readbackAfter by remember(session, effect) { mutableLongStateOf(0L) }
    var error by remember(session, effect) { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Take the device palette only when the user is not editing and the audio readback is not older than the last write.
    LaunchedEffect(session, effect, state.sectionReadAt["audio"], busy) {
        // A section never read counts as 0, which still passes while readbackAfter is 0, so the
        // first readback is taken.
        if (!editing && !busy && (state.sectionReadAt["audio"] ?: 0L) >= readbackAfter) {
            draft = readPalette()
        }
    }
    IosRhythmColorPreview(
        config = draft,
        enabled = enabled && !busy,
        onValueChanged = { config ->
            draft = config
            editing = true
        },
        showsHandle = supported,
        onValueFinished = { config ->
            if (enabled && !busy) {
                busy = true
                error = ""
                scope.launch {
                    runCatching {
                        session.executeAudioCommand("set_palette", audioPaletteData(config))
                        // A readback stamped before this moment may predate the write, so the
                        // effect above ignores it until a newer audio read arrives.
                        readbackAfter = System.currentTimeMillis()
                        // Cleared only on success; after a failure the draft keeps the user's
                        // colors instead of the device palette.
                        editing = false
                    }.onFailure { failure ->
                        error = failure.message ?: "点击设置失败"
                    }
                    // Reached after success and failure alike; busy is a key of the effect, so
                    // clearing it reruns the palette check.
                    busy = false
                }
            } else {
                // When the console is disabled the change is not sent; clearing editing lets the
                // device palette replace the draft.
                editing = false
            }
        },
    )
    if (error.isNotBlank()) {
        AlertDialog(
            onDismissRequest = { error = "" },
            confirmButton = { TextButton(onClick = { error = "" }) { Text("知道了") } },
            title = { Text("操作失败") },
            text = { Text(error) },
        )
    }
}
