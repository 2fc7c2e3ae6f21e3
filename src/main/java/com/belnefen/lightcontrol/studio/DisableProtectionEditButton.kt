package com.belnefen.lightcontrol.studio

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

@Composable
private fun DisableProtectionEditButton(
    transport: StudioTransport,
    editRevision: StudioEditRevision,
    focusedGroupID: MutableState<String?>,
    scope: CoroutineScope,
    store: StudioStore,
    editingScope: StudioRange,
    history: StudioHistory,
    workState: StudioWorkState,
    message: MutableState<String>,
    historyVersion: MutableIntState,
    selected: MutableState<String?>,
    disableProtection: MutableState<Boolean>
) {
    // The lambda is rebuilt only when one of these keys changes; the other parameters are read
    // from the captured values.
    val action = remember(
        transport,
        editRevision,
        focusedGroupID,
        scope,
        store,
        editingScope,
        history
    ) {
        {
            editProgram(
                workState,
                transport,
                editRevision,
                message,
                focusedGroupID,
                editingScope,
                history,
                historyVersion,
                selected,
                scope,
                store
            ) {
                // The flag is cleared through edit, which gets the history and revision objects,
                // instead of by writing the program directly.
                it.changed { program ->
                    program.put("protectEditedClips", false)
                }
            }
            // Hides the prompt once the edit call returns.
            disableProtection.value = false
        }
    }
    TextButton(action) { Text("接受新节奏并取消保护") }
}
