/*
 * Holds the same twelve values as StudioScreenLeave and forwards them in the same order to
 * studioScreenLeave, so either can serve wherever a () -> Unit callback is expected. Apart from
 * the class name, the two are identical, and neither keeps state of its own between calls.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class StudioScreenLeaveAlt(
    private val workState: StudioWorkState,
    private val transport: StudioTransport,
    private val onBack: () -> Unit,
    private val scope: CoroutineScope,
    private val store: StudioStore,
    private val editor: Boolean,
    private val playerMode: Boolean,
    private val onEditorChange: (Boolean) -> Unit,
    private val fineEditing: MutableState<Boolean>,
    private val editRevision: StudioEditRevision,
    private val activeProgramID: MutableState<String?>,
    private val message: MutableState<String>
) : () -> Unit {
    override fun invoke() = studioScreenLeave(
        workState, transport, onBack, scope, store, editor, playerMode,
        onEditorChange, fineEditing, editRevision, activeProgramID, message
    )
}
