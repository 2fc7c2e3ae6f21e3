/*
 * Builds a no-argument callback that forwards the three captured state holders to cancelImport
 * each time it runs.
 */
package com.belnefen.lightcontrol.ui.screens.sign

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Nothing is read or changed when this is called; all work happens when the returned lambda is
 * invoked.
 */
internal fun cancelImportAction(
    importGeneration: MutableIntState,
    pendingImageUri: MutableState<String?>,
    importing: MutableState<Boolean>
): () -> Unit = {
    cancelImport(importGeneration, pendingImageUri, importing)
}
