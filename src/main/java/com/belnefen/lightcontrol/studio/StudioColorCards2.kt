/*
 * Bundles every argument the color-card row needs and, when invoked inside a FlowRow's content,
 * forwards them unchanged and in the same order to StudioColorCardsCards. The four gesture
 * callbacks arrive as State holders, and adding and editing as MutableState. They are handed on as
 * holders rather than read here, so their current values are read only where StudioColorCardsCards
 * uses them.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

// Content of the color-card FlowRow.
@OptIn(ExperimentalLayoutApi::class)
internal class StudioColorCards2(
    private val colors: List<StudioColor>,
    private val wrapped: Boolean,
    private val interactionEnabled: Boolean,
    private val onChoose: (StudioColor) -> Unit,
    private val onDrag: ((StudioColor, Offset) -> Unit)?,
    private val start: State<(StudioColor) -> Unit>,
    private val drag: State<(StudioColor, Offset) -> Unit>,
    private val cancel: State<() -> Unit>,
    private val finish: State<() -> Unit>,
    private val selected: StudioColor,
    private val adding: MutableState<Boolean>,
    private val editing: MutableState<Boolean>
) {
    @Composable
    operator fun FlowRowScope.invoke() {
        StudioColorCardsCards(
            colors,
            wrapped,
            interactionEnabled,
            onChoose,
            onDrag,
            start,
            drag,
            cancel,
            finish,
            selected,
            adding,
            editing
        )
    }
}
