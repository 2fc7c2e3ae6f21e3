/*
 * Sets showLibrary to true when the library has loaded and the initial panel is "library".
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableState

internal fun openLibraryIfLoaded(
    workState: StudioWorkState,
    initialPanel: String,
    showLibrary: MutableState<Boolean>,
) {
    // Both conditions must hold. A false result leaves showLibrary as it was and does not clear
    // it.
    if (workState.libraryLoaded && initialPanel == "library") {
        showLibrary.value = true
    }
}
