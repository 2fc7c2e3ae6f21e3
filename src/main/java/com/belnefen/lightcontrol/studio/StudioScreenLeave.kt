/*
 * Packages the screen-leave action as a no-argument function object: the constructor captures the
 * work state, transport, back callback, coroutine scope, store, editor and player flags, and the
 * shared Compose states, and each call forwards all twelve of them, in this order, to
 * studioScreenLeave.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class StudioScreenLeave(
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
