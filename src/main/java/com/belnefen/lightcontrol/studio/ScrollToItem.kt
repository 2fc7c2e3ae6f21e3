/*
 * Animates the list to index 1 when no program is selected and the library has loaded, otherwise
 * index 3.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToItem(listState: LazyListState, program: StudioProgram?, libraryLoaded: Boolean) {
    listState.animateScrollToItem(if (program == null && libraryLoaded) 1 else 3)
}
