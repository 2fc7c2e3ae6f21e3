/*
 * Forwards an externally supplied program URI to importSelection, along with the shared transport,
 * store, history and Compose state holders, but only once the work state allows it. The two false
 * values sit where the pending-import path passes its importAsAudio and associate flags.
 * incomingImportID fills the request-ID slot, and a trailing true follows that the pending path
 * does not pass.
 */
package com.belnefen.lightcontrol.studio

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Imports a program handed in from outside once the library is loaded and no other work is busy.
 */
internal fun studioIncomingImportEffect(
  incomingProgram: Uri?,
  workState: StudioWorkState,
  incomingImportID: String?,
  transport: StudioTransport,
  store: StudioStore,
  onEditorChange: (Boolean) -> Unit,
  scope: CoroutineScope,
  onIncomingHandled: () -> Unit,
  importTransactions: StudioImportTransactions,
  keyService: StudioKeyService,
  context: Context,
  programs: MutableState<List<StudioProgram>>,
  trashCount: MutableIntState,
  queueIDs: MutableState<List<String>>,
  message: MutableState<String>,
  editRevision: StudioEditRevision,
  history: StudioHistory,
  historyVersion: MutableIntState,
  selected: MutableState<String>,
  showLibrary: MutableState<Boolean>,
  focusedGroupID: MutableState<String?>,
  repetitionRetry: MutableIntState,
  activeProgramID: MutableState<String?>,
  audioTransactions: StudioAudioTransactions,
  importFailure: MutableState<String?>,
  preparedMusic: MutableState<StudioPreparedMusic?>,
  pendingImportUri: MutableState<String?>,
  pendingImportID: MutableState<String?>,
) {
  // Nothing is consumed on this early return and onIncomingHandled is not called, so the same URI
  // can be passed in again on a later call.
  if (incomingProgram == null || workState.busy || !workState.libraryLoaded) return
  // Unlike the pending path, the request ID handed over here may be null.
  importSelection(
    transport, store, onEditorChange, scope, onIncomingHandled,
    importTransactions, keyService,
    context, workState, programs, trashCount,
    queueIDs, message, editRevision, history, historyVersion, selected, showLibrary, focusedGroupID,
    repetitionRetry, activeProgramID, audioTransactions, importFailure, preparedMusic,
    pendingImportUri, pendingImportID, incomingProgram, false, false, incomingImportID,
    true,
  )
}
