/*
 * Reads an import that was queued in Compose state (a URI string, an optional request ID and two
 * flags) and passes it to importSelection together with the shared studio state. The
 * pendingImportUri and pendingImportID holders themselves are passed along too, so importSelection
 * can read or update the queued request.
 */
package com.belnefen.lightcontrol.studio

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.UUID
import kotlinx.coroutines.CoroutineScope

/**
 * Runs a pending import once the library is loaded and no other work is busy.
 *
 * The request ID is created on first use and kept in [pendingImportID] so a retry reuses it.
 */
internal fun studioPendingImportEffect(
  workState: StudioWorkState,
  pendingImportUri: MutableState<String?>,
  pendingImportID: MutableState<String?>,
  importAsAudio: MutableState<Boolean>,
  associate: MutableState<Boolean>,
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
) {
  // This check comes before the URI is read, so no request ID is created while other work runs or
  // before the library has loaded.
  if (workState.busy || !workState.libraryLoaded) return
  // A null URI means nothing is queued.
  val pendingUri = pendingImportUri.value ?: return
  // Uri.parse does not validate the string, so a malformed value still produces a Uri here.
  val uri = Uri.parse(pendingUri)
  // A new UUID is made only when no ID is stored yet. It is written back before importSelection
  // runs, so later runs for the same pending URI reuse it.
  val requestID = pendingImportID.value ?: UUID.randomUUID().toString().also {
    pendingImportID.value = it
  }
  // The importAsAudio and associate flags are read once, here, so changes made after this call do
  // not affect this import.
  importSelection(
    transport, store, onEditorChange, scope, onIncomingHandled,
    importTransactions, keyService,
    context, workState, programs, trashCount,
    queueIDs, message, editRevision, history, historyVersion, selected, showLibrary, focusedGroupID,
    repetitionRetry, activeProgramID, audioTransactions, importFailure, preparedMusic,
    pendingImportUri, pendingImportID, uri, importAsAudio.value, associate.value,
    requestID,
  )
}
