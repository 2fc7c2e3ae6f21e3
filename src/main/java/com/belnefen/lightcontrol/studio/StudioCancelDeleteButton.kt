package com.belnefen.lightcontrol.studio

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun StudioCancelDeleteButton(deleteCandidate: MutableState<StudioProgram?>) {
    // Only clears the candidate; nothing is moved to the trash.
    TextButton(onClick = { deleteCandidate.value = null }) { Text("取消") }
}
