/*
 * Jumps the page's scroll to offset 0, its top, suspending until done.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.foundation.ScrollState

internal class StudioScreenScrollToTop(
    private val pageScroll: ScrollState
) {
    suspend operator fun invoke() { pageScroll.scrollTo(0) }
}
