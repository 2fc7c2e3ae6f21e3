/*
 * Adapts focusRepeatGroup into a (String) -> Unit callback by capturing the work state, transport
 * and UI state holders, so callers pass only the group ID.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableState

internal class FocusRepeatGroupFunction(
    private val workState: StudioWorkState,
    private val transport: StudioTransport,
    private val focusedGroupID: MutableState<String?>,
    private val fineEditing: MutableState<Boolean>,
    private val repeats: MutableState<Boolean>,
    private val selected: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(id: String) {
        focusRepeatGroup(workState, transport, focusedGroupID, fineEditing, repeats, selected, id)
    }
}
