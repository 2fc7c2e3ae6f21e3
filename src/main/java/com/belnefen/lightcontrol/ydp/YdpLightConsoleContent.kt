/*
 * Lays out the rhythm colour console from its parameters alone: a title for the selected mode, a
 * status line, mode chips, the colour preview editor, and the refresh, apply and save buttons. The
 * draft comes in as a parameter, and the editor reports each change through onDraftChanged, so the
 * caller must pass the updated draft back. The only local state is whether the help text is open.
 */
package com.belnefen.lightcontrol.ydp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnefen.lightcontrol.GlassCard
import com.belnefen.lightcontrol.IosRhythmColorPreview
import com.belnefen.lightcontrol.ink
import com.belnefen.lightcontrol.muted
import com.belnefen.lightcontrol.ui.screens.light.LightRhythmColorConfig

/**
 * The light's rhythm colour console as a card: its mode, the colour editor over the draft, and the
 * read, apply and save buttons. It holds no device state; every action goes to its caller.
 */
@Composable
fun YdpLightConsoleContent(
    canEdit: Boolean,
    modeText: String,
    supportHint: String,
    editorEnabled: Boolean,
    draft: LightRhythmColorConfig,
    editing: Boolean,
    busy: Boolean,
    modeCount: Int,
    applyLabel: String?,
    saveLabel: String,
    refreshLabel: String,
    hardwareHelpEnabled: Boolean,
    selectedMode: Int,
    selectedModeChanged: (Int) -> Unit,
    titleFor: (Int) -> String,
    error: String,
    onDraftChanged: (LightRhythmColorConfig) -> Unit,
    onRefresh: () -> Unit,
    onApply: (LightRhythmColorConfig) -> Unit,
    onSave: (LightRhythmColorConfig) -> Unit,
) {
    // Local UI state only; it resets when the card leaves composition.
    var helpOpen by remember { mutableStateOf(false) }
    GlassCard {
        Text(titleFor(selectedMode), color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        // While busy, the mode text is replaced by a processing notice.
        Text(if (busy) "处理中…" else modeText, color = muted, fontSize = 12.sp)
        // Mode chips appear only when there is more than one mode to choose from.
        if (modeCount > 1) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                (0 until modeCount).forEach { mode ->
                    FilterChip(selectedMode == mode, { selectedModeChanged(mode) }, { Text(titleFor(mode), fontSize = 12.sp) }, enabled = editorEnabled)
                }
            }
        }
        // Both the live change and the finished drag go to onDraftChanged; the handle is shown
        // only when canEdit is true.
        IosRhythmColorPreview(
            config = draft,
            enabled = editorEnabled,
            onValueChanged = onDraftChanged,
            showsHandle = canEdit,
            onValueFinished = onDraftChanged,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Refresh ignores editorEnabled: it needs only edit rights and no work in progress.
            OutlinedButton(onClick = onRefresh, enabled = canEdit && !busy) { Text(refreshLabel) }
            // The apply button exists only when a label is given, and it sends the draft as it is
            // shown.
            applyLabel?.let { label -> OutlinedButton(onClick = { onApply(draft) }, enabled = editorEnabled) { Text(label) } }
            // Save also requires that the draft is being edited.
            Button(onClick = { onSave(draft) }, enabled = editorEnabled && editing) { Text(saveLabel) }
        }
        // Disabling the button does not close help text that is already open.
        TextButton(onClick = { helpOpen = !helpOpen }, enabled = hardwareHelpEnabled) { Text("配色说明") }
        if (helpOpen) Text(supportHint, color = muted, fontSize = 12.sp)
        // A blank error shows nothing.
        if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
    }
}
