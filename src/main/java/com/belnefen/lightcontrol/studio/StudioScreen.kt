/*
 * Runs Light Studio: it builds a file-backed store, import and audio transaction logs, a key
 * service and a StudioTransport that plays the open program, then keeps all screen state as
 * Compose states. Launched effects load the library after recovery, then samples and the example,
 * pick up incoming and picked imports, save drafts, recognise repeats, pump playback and advance
 * the queue. The body shows the player, the landing, the fine-edit timeline or the preview, then
 * overlays the sheets whose flags are set. Failures from launched actions end up in message and
 * are shown as an alert.
 */
package com.belnefen.lightcontrol.studio

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.belnefen.lightcontrol.IosTopBar
import com.belnefen.lightcontrol.network.ApiTransport
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Root composable of Light Studio and Light Player. It holds the studio's state (library, open
 * program, history, player queue, imports and sheets) and shows the player, the landing or the
 * editor of the open program. [editor] picks the editor over the player; [studioMode] names a
 * panel to open first ("library" or "samples"). Frames go out through [onFrame] while the
 * transport follows the music and [hasControlTarget] says a light can take them.
 */
@Composable
fun StudioScreen(
    playerMode: Boolean,
    fineMode: Boolean,
    studioMode: String,
    studioApi: ApiTransport,
    hasControlTarget: Boolean,
    controlTargetSummary: String,
    incomingProgram: Uri?,
    onIncomingHandled: () -> Unit,
    studioImage: ImageBitmap?,
    prepareOutput: suspend () -> Boolean,
    editor: Boolean,
    onEditorChange: (Boolean) -> Unit,
    onOpenDeviceSync: (Boolean) -> Unit,
    onFrame: (StudioFrame) -> Boolean,
    onCancelPending: () -> Unit,
    onTurnOff: () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The store is remembered without keys, so there is one store per composition. The samples
    // library and both transaction logs are keyed on it and share its root folder.
    val store = remember { StudioStore(File(context.filesDir, "LightStudio")) }
    val sampleLibrary = remember(store) { StudioSamples(store.root) }
    // The key service is rebuilt when studioApi changes. Its keys are read by recovery, imports
    // and bundle writing.
    val keyService = remember(studioApi) { StudioKeyService(context, studioApi) }
    val importTransactions = remember(store) { StudioImportTransactions(store) }
    val audioTransactions = remember(store) { StudioAudioTransactions(store) }
    // workState holds the busy, preparing and working flags and the attempt counters that the
    // effects below key on.
    val workState = remember { StudioWorkState() }
    // editRevision is advanced before the open program is cleared (see remove) and is passed to
    // every open, edit and history move.
    val editRevision = remember { StudioEditRevision() }
    val history = remember { StudioHistory() }
    // The transport reads the latest callbacks, so a new control target applies to playback now.
    val currentReady by rememberUpdatedState(hasControlTarget)
    val currentFrame by rememberUpdatedState(onFrame)
    val currentCancel by rememberUpdatedState(onCancelPending)
    val currentTurnOff by rememberUpdatedState(onTurnOff)
    val currentPrepare by rememberUpdatedState(prepareOutput)
    // The transport is created once per store and keeps this composition's scope. Its callbacks
    // read the updated states above. Its last lambda throws with a prompt to connect a light or
    // turn on broadcast control whenever prepareOutput returns false.
    val transport = remember(store) {
        StudioTransport(
            context, store, { currentReady }, { currentFrame(it) }, { currentCancel() }, { currentTurnOff() }, scope,
        ) { if (!currentPrepare()) error("请先连接灯光设备，或开启广播控制。") }
    }
    // Bumped alongside history changes; the body reads it at 675, so undo and redo availability is
    // re-read on each bump.
    val historyVersion = remember { mutableIntStateOf(0) }
    val programs = remember { mutableStateOf(emptyList<StudioProgram>()) }
    val trashCount = remember { mutableIntStateOf(0) }
    val trashRows = remember { mutableStateOf(emptyList<Pair<File, StudioProgram>>()) }
    // Saveable states such as the queue IDs, the panel flags, the open program ID, the pending
    // import, the player order and the light count survive recreation. The plain remembered ones
    // reset.
    val queueIDs = rememberSaveable { mutableStateOf(emptyList<String>()) }
    val message = remember { mutableStateOf("") }
    // This is the ID of the picked clip, with an empty string meaning none; the timeline receives
    // it as null when it is empty.
    val selected = remember { mutableStateOf("") }
    val showLibrary = rememberSaveable { mutableStateOf(false) }
    val showTrash = remember { mutableStateOf(false) }
    val showSamples = rememberSaveable { mutableStateOf(false) }
    val showShare = remember { mutableStateOf(false) }
    val focusedGroupID = remember { mutableStateOf<String?>(null) }
    val repetitionRetry = remember { mutableIntStateOf(0) }
    // The initialization effect uses this ID to reopen the program that was open before
    // recreation.
    val activeProgramID = rememberSaveable { mutableStateOf<String?>(null) }
    // The value is seeded from fineMode only once, so a later change of fineMode does not switch
    // the editing mode.
    val fineEditing = rememberSaveable { mutableStateOf(fineMode) }
    val repeats = remember { mutableStateOf(false) }
    val recognizingRepeats = remember { mutableStateOf(false) }
    val repetitionError = remember { mutableStateOf<String?>(null) }
    val draftSaveFailed = remember { mutableStateOf(false) }
    val importFailure = remember { mutableStateOf<String?>(null) }
    val preparedMusic = remember { mutableStateOf<StudioPreparedMusic?>(null) }
    val pendingImportUri = rememberSaveable { mutableStateOf<String?>(null) }
    val pendingImportID = rememberSaveable { mutableStateOf<String?>(null) }
    // These two flags are set by importFile just before a picker opens. The picked URI comes back
    // later, so the pending-import effect reads them to know what to do with it.
    val importAsAudio = rememberSaveable { mutableStateOf(false) }
    // This flag is true only when music is picked to be linked to the open program (onAssociate),
    // and false for the landing's imports.
    val associate = rememberSaveable { mutableStateOf(false) }
    val sampleError = remember { mutableStateOf<String?>(null) }
    val sampleItems = remember { mutableStateOf(emptyList<StudioSample>()) }
    // This is the player's play order index, chosen through onMode.
    val playerOrder = rememberSaveable { mutableIntStateOf(0) }
    // This is the number of lights the preview shows, starting at 1 and changed through onCount.
    val lightCount = rememberSaveable { mutableIntStateOf(1) }
    val showCalibration = remember { mutableStateOf(false) }
    val renaming = remember { mutableStateOf(false) }
    val paletteColorID = remember { mutableStateOf<String?>(null) }
    val showMarkers = remember { mutableStateOf(false) }

    // Audio and screen recordings go to the import dialog; a program file is imported as it is.
    val audioPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        StudioImportReceiver(context, pendingImportID, pendingImportUri).invoke(uri)
    }
    val videoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        StudioVideoImportReceiver(context, pendingImportID, pendingImportUri).invoke(uri)
    }
    // A program file goes through the same receiver as audio; the importAsAudio flag, set to false
    // for this picker, is what tells the pending effect to treat the file as a program.
    val programPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        StudioImportReceiver(context, pendingImportID, pendingImportUri).invoke(uri)
    }

    // The library is read (after any import left half done is recovered) on each attempt.
    LaunchedEffect(workState.initializationAttempt) {
        // Both flags are reset at the start of every attempt, so a retry clears the previous error
        // before it runs.
        workState.preparing = true
        workState.initializationError = null
        try {
            // Recovery runs on the IO dispatcher in interruptible form, so a new attempt cancels
            // it. The pair holds the program left by an unfinished import and the result of the
            // audio transaction recovery.
            val recovered = kotlinx.coroutines.runInterruptible(kotlinx.coroutines.Dispatchers.IO) {
                importTransactions.recover(keyService.keys, keyService::ensure) { StudioAudio.inspect(it) } to
                    audioTransactions.recover()
            }
            // The library is refreshed only after recovery, so any recovered program is already in
            // the list.
            refresh(store, programs, trashCount, queueIDs, message)
            workState.libraryLoaded = true
            // An interrupted audio import brings back its prepared music, which reopens the import
            // dialog at 921.
            recovered.second?.prepared?.let { preparedMusic.value = it }
            (recovered.first ?: recovered.second?.program)?.let { program ->
                workState.preparing = false
                open(editRevision, transport, store, workState, history, historyVersion, selected, showLibrary,
                    focusedGroupID, repetitionRetry, activeProgramID, program)
                // The import is acknowledged only after open returns. If open throws, the catch
                // below runs and the import stays recorded for the next attempt.
                recovered.first?.let { importTransactions.acknowledge(it.id) }
                onEditorChange(true)
            } ?: activeProgramID.value?.let { id ->
                // After recreation the program that was open comes back.
                programs.value.firstOrNull { it.id == id }?.let {
                    workState.preparing = false
                    open(editRevision, transport, store, workState, history, historyVersion, selected, showLibrary,
                        focusedGroupID, repetitionRetry, activeProgramID, it)
                }
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown, so a new attempt or leaving the screen ends the effect
            // instead of showing a load error.
            throw error
        } catch (error: Exception) {
            // A generic library-read failure text replaces an exception that has no message.
            workState.initializationError = error.message ?: "节目库读取失败，请重试。"
            workState.showInitializationError = true
        } finally {
            // preparing is cleared on every exit path, including cancellation and failure.
            workState.preparing = false
        }
    }
    // This effect runs when the library finishes loading and again each time exampleAttempt is
    // bumped by onRetryExample.
    LaunchedEffect(workState.libraryLoaded, workState.exampleAttempt) {
        loadStudioExample(workState, context, store, keyService, programs, queueIDs)
    }
    // studioMode is not a key here, so a later change of studioMode does not open the library or
    // samples again.
    LaunchedEffect(workState.libraryLoaded) {
        openLibraryIfLoaded(workState, studioMode, showLibrary)
        loadSamplesIfLibraryReady(workState, studioMode, sampleError, sampleLibrary, sampleItems, transport, scope, store, message)
        // The samples sheet opens by itself only when the screen was entered in samples mode.
        if (workState.libraryLoaded && studioMode == "samples") showSamples.value = true
    }
    // busy and libraryLoaded are keys, so an incoming file that arrives while busy or before
    // loading is handled once those states change.
    LaunchedEffect(incomingProgram, workState.busy, workState.libraryLoaded) {
        studioIncomingImportEffect(
            incomingProgram, workState, null, transport, store, onEditorChange, scope, onIncomingHandled,
            importTransactions, keyService, context, programs, trashCount, queueIDs, message, editRevision, history,
            historyVersion, selected, showLibrary, focusedGroupID, repetitionRetry, activeProgramID,
            audioTransactions, importFailure, preparedMusic, pendingImportUri, pendingImportID,
        )
    }
    // A picked URI waits in pendingImportUri the same way until the screen is not busy and the
    // library is loaded.
    LaunchedEffect(pendingImportUri.value, workState.busy, workState.libraryLoaded) {
        studioPendingImportEffect(
            workState, pendingImportUri, pendingImportID, importAsAudio, associate, transport, store, onEditorChange,
            scope, {}, importTransactions, keyService, context, programs, trashCount, queueIDs, message, editRevision,
            history, historyVersion, selected, showLibrary, focusedGroupID, repetitionRetry, activeProgramID,
            audioTransactions, importFailure, preparedMusic,
        )
    }
    // Each change of the open program is written as a draft shortly after.
    LaunchedEffect(transport.program) {
        // The effect is keyed on the program value, so every edit restarts it and cancels the run
        // still going for the previous value.
        saveDraftAfterDelay(transport.program, transport, store, workState, draftSaveFailed, programs, message)
    }
    // Repeat recognition runs again when another program opens, when the sheet's retry at 952
    // bumps the counter, or when the library finishes loading.
    LaunchedEffect(activeProgramID.value, repetitionRetry.intValue, workState.libraryLoaded) {
        recognizeRepeats(transport, workState, store, editRevision, history, recognizingRepeats, repetitionError, historyVersion)
    }
    // The pump restarts each time playing flips.
    LaunchedEffect(transport.playing) { pumpPlayback(transport) }
    // The saved queue order is used when it has entries. With an empty order, the whole library is
    // the queue.
    val queue = remember(programs.value, queueIDs.value) {
        studioQueueInOrder(programs.value, queueIDs.value).ifEmpty { programs.value }
    }
    // The advance logic is rebuilt when the queue changes or when the screen switches between
    // player and editor.
    LaunchedEffect(queue, editor) {
        StudioScreenQueueAdvance(
            transport, editor, queue, playerOrder, editRevision, store, workState, history, historyVersion, selected,
            showLibrary, focusedGroupID, repetitionRetry, activeProgramID, scope, message,
        )()
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner, transport) {
        // Playback pauses when the app leaves the screen or the headphones are pulled.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) transport.pause() }
        lifecycleOwner.lifecycle.addObserver(observer)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) = transport.pause()
        }
        context.registerReceiver(receiver, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        // The last expression of a DisposableEffect must be its dispose result. This helper
        // supplies it and is handed the observer and receiver registered above.
        StudioScreenDisposeEffect(editRevision, lifecycleOwner, observer, context, receiver, transport, store)
    }

    // One leave action serves the system back gesture and every back button, so they all behave
    // the same way.
    val leave = StudioScreenLeave(
        workState, transport, onBack, scope, store, editor, playerMode, onEditorChange, fineEditing, editRevision,
        activeProgramID, message,
    )
    BackHandler(onBack = leave)
    val busy = workState.busy
    // Each action runs in the screen's scope. Any exception other than cancellation becomes the
    // alert text, with a generic fallback when it has no message.
    fun launch(action: suspend () -> Unit) {
        scope.launch {
            try {
                action()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                message.value = error.message ?: "操作失败，请重试。"
            }
        }
    }
    fun openForEditing(program: StudioProgram) = launch {
        openRowForEditing(program, editRevision, transport, store, workState, history, historyVersion, selected,
            showLibrary, focusedGroupID, repetitionRetry, activeProgramID, fineEditing)
        // The editor is switched on only after opening succeeds; a failure leaves the current
        // surface and shows the message.
        onEditorChange(true)
    }
    fun remove(program: StudioProgram) = launch {
        // When the removed program is open, it is closed first, and activeProgramID is cleared so
        // a recreation does not reopen a trashed program.
        if (transport.program?.id == program.id) {
            editRevision.advance()
            transport.clear()
            activeProgramID.value = null
        }
        kotlinx.coroutines.runInterruptible(kotlinx.coroutines.Dispatchers.IO) { store.moveToTrash(program) }
        refresh(store, programs, trashCount, queueIDs, message)
    }
    fun readTrash() = launch {
        trashRows.value = kotlinx.coroutines.runInterruptible(kotlinx.coroutines.Dispatchers.IO) {
            // Only .json files are listed. A file that fails to read is dropped from the list
            // rather than failing the whole read.
            store.trash.listFiles().orEmpty().filter { it.extension == "json" }
                .mapNotNull { file -> runCatching { file to store.read(file) }.getOrNull() }
        }
    }
    // The flags must be set before the picker opens, because the result arrives later through
    // pendingImportUri.
    fun importFile(audio: Boolean, linkToOpen: Boolean, picker: () -> Unit) {
        importAsAudio.value = audio
        associate.value = linkToOpen
        picker()
    }
    // A program to save waits in the share folder until the picked document takes its copy.
    val stagedExport = rememberSaveable { mutableStateOf<String?>(null) }
    // The path is saveable, so the staged file can still be found if the screen is recreated while
    // the document picker is open.
    val exportPicker = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        val staged = stagedExport.value?.let(::File) ?: return@rememberLauncherForActivityResult
        // A cancelled picker (null URI) deletes the staged copy. Otherwise the file is written to
        // the chosen document, and the path is cleared when writing ends.
        if (uri == null) { staged.delete(); stagedExport.value = null }
        else launch { writeStudioExport(staged, scope, { context.contentResolver.openOutputStream(uri) }) { stagedExport.value = null } }
    }
    // The program (with its music when [bundle]) is packed under cacheDir/studio-share/, then shared or saved.
    fun share(program: StudioProgram, bundle: Boolean, saveOnly: Boolean) = launch {
        showShare.value = false
        // A bundle is only made when the store has audio for the program. If bundle is true but no
        // audio is found, the file still ends in .ledtape with no music.
        val audio = if (bundle) store.audio(program) else null
        val extension = if (audio != null) "zip" else "ledtape"
        val file = kotlinx.coroutines.runInterruptible(kotlinx.coroutines.Dispatchers.IO) {
            // A random UUID name keeps each share from overwriting earlier files in studio-share.
            File(File(context.cacheDir, "studio-share").apply { mkdirs() }, "${UUID.randomUUID()}.$extension").also {
                StudioBundle.write(it, program, keyService.keys, audio)
            }
        }
        if (saveOnly) {
            stagedExport.value = file.path
            // The suggested document name is the program title plus the extension, such as
            // "节目.zip".
            exportPicker.launch("${program.title}.$extension")
        } else {
            // The authority string must match a FileProvider declared for the app. The intent's
            // type stays application/zip for .ledtape files too.
            val uri = FileProvider.getUriForFile(context, "com.belnefen.lightcontrol.studioshare", file)
            val send = Intent(Intent.ACTION_SEND).setType("application/zip").putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            context.startActivity(Intent.createChooser(send, program.title))
        }
    }

    Box(Modifier.fillMaxSize()) {
        val program = transport.program
        // The value is read only to subscribe the body to historyVersion, so canUndo and canRedo
        // are taken again after each history change.
        historyVersion.intValue
        // The surface is chosen in this order: the player when not in the editor, the landing when
        // no program is open, fine editing, then the preview.
        if (!editor) {
            StudioPlayerSurface(
                program = program,
                queue = queue,
                frame = { transport.frame },
                position = { transport.position },
                playing = transport.playing,
                hasAudio = transport.hasAudio,
                busy = busy,
                followsMusic = transport.followsMusic,
                deviceReady = hasControlTarget,
                deviceName = controlTargetSummary,
                mode = playerOrder.intValue,
                artwork = studioImage,
                outputActive = transport.outputActive,
                libraryLoaded = workState.libraryLoaded,
                preparationError = workState.initializationError,
                onRetryPreparation = { workState.initializationAttempt += 1 },
                onBack = leave,
                onEdit = { onEditorChange(true) },
                onPlay = StudioScreenToggle(transport),
                onSeek = StudioScreenSeek(transport),
                onStep = { step ->
                    studioScreenNext(queue, transport, editRevision, store, workState, history, historyVersion, selected,
                        showLibrary, focusedGroupID, repetitionRetry, activeProgramID, scope, message, step, transport.playing)
                },
                onSelect = { row ->
                    launch {
                        // The helper returns an action that is invoked at once inside launch, so
                        // its failures become the alert message.
                        StudioScreenOpenAndPlay(row, transport, editRevision, store, workState, history, historyVersion,
                            selected, showLibrary, focusedGroupID, repetitionRetry, activeProgramID)()
                    }
                },
                onFollow = transport::follow,
                onChooseDevices = { onOpenDeviceSync(false) },
                onMode = { playerOrder.intValue = it },
            )
        } else if (program == null) {
            BoxWithConstraints(Modifier.fillMaxSize()) {
                val landing = StudioLandingSurfaceContent(
                    scheme = MaterialTheme.colorScheme,
                    processing = workState.working || workState.preparing,
                    onBack = leave,
                    onLibrary = { showTrash.value = false; showLibrary.value = true },
                    busy = busy,
                    onImportMusic = { importFile(true, false) { audioPicker.launch("audio/*") } },
                    artwork = studioImage,
                    libraryLoaded = workState.libraryLoaded,
                    programs = programs.value,
                    exampleProgress = workState.exampleProgress,
                    exampleError = workState.exampleError,
                    onTrash = { readTrash(); showTrash.value = true; showLibrary.value = true },
                    onSamples = { showSamples.value = true; LoadSamplesAction(sampleError, sampleLibrary, sampleItems, workState, transport, scope, store, message)() },
                    onImportProgram = { importFile(false, false) { programPicker.launch("*/*") } },
                    preparationError = workState.initializationError,
                    onRetryPreparation = { workState.initializationAttempt += 1 },
                    onRetryExample = { workState.exampleAttempt += 1 },
                    onOpen = ::openForEditing,
                    onRemove = ::remove,
                    trashCount = trashCount.intValue,
                )
                // The landing is built as content first and then invoked inside the constraints
                // box.
                with(landing) { invoke() }
            }
        } else if (fineEditing.value) {
            // Fine editing: the program's timeline, where clips are picked, moved and edited.
            val editingScope = program.repeatGroups.firstOrNull { it.id == focusedGroupID.value }?.source
            // A focused repeat group's source range limits which clips can be edited. With no
            // focused group, the edit at 761 gets the whole range from 0 to durationMs.
            Column(Modifier.fillMaxSize().safeDrawingPadding()) {
                IosTopBar("精细编辑", leave)
                StudioTimeline(
                    program = program,
                    position = transport.position,
                    selected = selected.value.ifEmpty { null },
                    editable = true,
                    onSeek = StudioScreenSeekAlt(transport),
                    onMarker = {},
                    onClip = { selected.value = it },
                    playing = transport.playing,
                    interactionEnabled = !busy,
                    editingScope = editingScope,
                    canUndo = history.canUndo,
                    onUndo = { moveInHistory(transport, editRevision, history, historyVersion, selected, false) },
                    canRedo = history.canRedo,
                    onRedo = { moveInHistory(transport, editRevision, history, historyVersion, selected, true) },
                    onEdit = { clip ->
                        runCatching {
                            // An edit outside the allowed range fails, and
                            // StudioEditingScope.message is shown when the failure carries no text
                            // of its own.
                            applyEdit(transport, editRevision, editingScope, history, focusedGroupID, historyVersion, selected) {
                                StudioAuthoring.editClip(it, clip, editingScope ?: StudioRange(0, it.durationMs))
                            }
                        }.onFailure { message.value = it.message ?: StudioEditingScope.message }
                    },
                    onInteractionStart = transport::pause,
                )
            }
        } else {
            StudioPreviewSurface(
                program = program,
                frame = transport.frame,
                position = transport.position,
                playing = transport.playing,
                busy = busy,
                hasAudio = transport.hasAudio,
                followsMusic = transport.followsMusic,
                deviceReady = hasControlTarget,
                count = lightCount.intValue,
                artwork = studioImage,
                canUndo = history.canUndo,
                canRedo = history.canRedo,
                onBack = leave,
                onShare = { showShare.value = true },
                onRename = { renaming.value = true },
                onLibrary = { showTrash.value = false; showLibrary.value = true },
                onRepeats = { repeats.value = true },
                onRegenerate = {
                    // The program is made again from its music with the settings it was made with.
                    val json = program.json()
                    launch {
                        // working stays true while regenerating and is cleared in finally, even if
                        // regeneration throws.
                        workState.working = true
                        try {
                            // Each setting falls back to a default when the program JSON lacks it:
                            // purple, balanced style, 5 colours, moderate complexity, and
                            // protection of edited clips on. The range is the focused group's
                            // source, or else the whole program.
                            regenerateAndApply(
                                transport, program, store, json.optJSONObject("mainColor")?.let(StudioColor::read) ?: StudioColor.purple,
                                StudioStyle.entries.firstOrNull { it.name == json.optString("style") } ?: StudioStyle.balanced,
                                json.optInt("generationColorCount", 5),
                                StudioComplexity.entries.firstOrNull { it.name == json.optString("generationComplexity") } ?: StudioComplexity.moderate,
                                json.optBoolean("protectEditedClips", true), editRevision,
                                program.repeatGroups.firstOrNull { it.id == focusedGroupID.value }?.source ?: StudioRange(0, program.durationMs),
                                history, focusedGroupID, historyVersion, selected, message,
                            )
                        } finally {
                            workState.working = false
                        }
                    }
                },
                onMarkers = { showMarkers.value = true },
                onAssociate = { importFile(true, true) { audioPicker.launch("audio/*") } },
                onMetadata = {},
                onCount = { lightCount.intValue = it },
                onFullPreview = {},
                onSeek = StudioScreenSeekAlt(transport),
                onPlay = StudioScreenToggleAlt(transport),
                onFineEdit = { fineEditing.value = true },
                onPalette = { paletteColorID.value = it },
                onUndo = { moveInHistory(transport, editRevision, history, historyVersion, selected, false) },
                onRedo = { moveInHistory(transport, editRevision, history, historyVersion, selected, true) },
                onCalibration = { showCalibration.value = true },
                onFollow = { transport.follow(!transport.followsMusic) },
                onDevices = { onOpenDeviceSync(true) },
            )
        }
        if (showLibrary.value) {
            StudioLibrarySheet(
                programs = programs.value,
                trash = trashRows.value,
                showTrash = showTrash.value,
                busy = busy,
                onClose = { showLibrary.value = false },
                onTrash = { readTrash(); showTrash.value = true },
                onBack = { showTrash.value = false },
                onOpen = ::openForEditing,
                onCopy = { row ->
                    launch {
                        // The copy is saved, the library is refreshed and the duplicate is opened,
                        // and only then does the screen switch to the editor.
                        duplicateAndOpen(store, transport, row, programs, trashCount, queueIDs, message, editRevision,
                            workState, history, historyVersion, selected, showLibrary, focusedGroupID, repetitionRetry,
                            activeProgramID, fineEditing)
                        onEditorChange(true)
                    }
                },
                onRemove = ::remove,
                onRestore = { file ->
                    launch { restoreFromTrash(store, file, trashRows, programs, trashCount, queueIDs, message) }
                },
                onDelete = { file ->
                    launch {
                        // After deleting on the IO dispatcher, the row is removed from the shown
                        // list without reading the trash again, and the counts are refreshed.
                        kotlinx.coroutines.runInterruptible(kotlinx.coroutines.Dispatchers.IO) { store.deleteTrashEntries(setOf(file)) }
                        trashRows.value = trashRows.value.filterNot { it.first == file }
                        refresh(store, programs, trashCount, queueIDs, message)
                    }
                },
                onClear = {
                    launch {
                        // The set is built from the rows currently shown, so trash files that
                        // failed to read at 636 are not cleared.
                        val files = trashRows.value.mapTo(HashSet()) { it.first }
                        kotlinx.coroutines.runInterruptible(kotlinx.coroutines.Dispatchers.IO) { store.deleteTrashEntries(files) }
                        trashRows.value = emptyList()
                        refresh(store, programs, trashCount, queueIDs, message)
                    }
                },
            )
        }
        if (showSamples.value) {
            StudioSampleSheet(
                items = sampleItems.value,
                busy = busy,
                error = sampleError.value,
                downloadedIDs = sampleItems.value.filter(sampleLibrary::isDownloaded).mapTo(HashSet()) { it.id },
                onClose = { showSamples.value = false },
                onCancel = { showSamples.value = false },
                onReload = LoadSamplesAction(sampleError, sampleLibrary, sampleItems, workState, transport, scope, store, message),
                onImport = { sample ->
                    launch { importLibrarySample(audioTransactions, sample, sampleLibrary, importFailure, preparedMusic, showSamples) }
                },
            )
        }
        // These edits pass no editing range, so renaming, palette changes and marker edits apply
        // to the whole program whatever group is focused.
        fun edit(transform: (StudioProgram) -> StudioProgram) = runCatching {
            applyEdit(transport, editRevision, null, history, focusedGroupID, historyVersion, selected, transform = transform)
        }.onFailure { message.value = it.message ?: "调整失败，请重试。" }
        val edited = transport.program
        // Each dialog needs an open program. If the program closes while a flag is set, the flag
        // stays set but nothing is shown.
        if (edited != null && renaming.value) {
            StudioRenameDialog(edited.title, { renaming.value = false }) { name ->
                edit { p -> p.changed { it.put("name", name) } }
                // The dialog closes even if the rename edit failed; the failure appears in the
                // alert.
                renaming.value = false
            }
        }
        paletteColorID.value?.let { colorID ->
            if (edited != null) StudioPaletteSheet(edited, colorID, { paletteColorID.value = null }) { id, color ->
                edit { StudioAuthoring.replaceColor(it, id, color) }
                // The palette sheet closes after a single replacement.
                paletteColorID.value = null
            }
        }
        if (edited != null && showMarkers.value) {
            StudioMarkerSheet(
                edited, transport.position, transport.playing, busy, history.canUndo, history.canRedo, StudioScreenSeekAlt(transport),
                { moveInHistory(transport, editRevision, history, historyVersion, selected, false) },
                { moveInHistory(transport, editRevision, history, historyVersion, selected, true) },
                { showMarkers.value = false }, ::edit,
            )
        }
        val calibrated = transport.program
        if (calibrated != null && showCalibration.value) {
            // The music's start and the lights' offset, each change an edit with its undo step.
            val editingScope = calibrated.repeatGroups.firstOrNull { it.id == focusedGroupID.value }?.source
            // Loop on sets a loop range from 0 to durationMs; loop off sets it to null, and the
            // dialog's loop switch reads whether a range is present.
            StudioCalibrationDialog(
                calibrated, busy, transport.position, transport.playing, transport.hasAudio, transport.loopRange != null,
                history.canUndo,
                onLoop = { transport.loopRange = if (it) StudioRange(0, calibrated.durationMs) else null },
                onSeek = StudioScreenSeekAlt(transport),
                onPlay = transport::play,
                onToggle = StudioScreenToggleAlt(transport),
                onUndo = { moveInHistory(transport, editRevision, history, historyVersion, selected, false) },
                onDismiss = { showCalibration.value = false },
            ) { pausePlayback, transform, afterApplied ->
                runCatching {
                    // pausePlayback comes from the dialog. afterApplied runs only when applyEdit
                    // does not throw.
                    applyEdit(transport, editRevision, editingScope, history, focusedGroupID, historyVersion, selected,
                        pausePlayback = pausePlayback, transform = transform)
                    afterApplied()
                }.onFailure { message.value = it.message ?: "调整失败，请重试。" }
            }
        }
        // The dialog shows whenever prepared music exists, including music brought back by
        // recovery at 526.
        preparedMusic.value?.let { source ->
            StudioImportDialog(
                source = source,
                busy = busy,
                onCancel = { launch { cancelPreparedMusic(audioTransactions, source, preparedMusic, importFailure) } },
                onConfirm = { start, end, title ->
                    launch {
                        workState.working = true
                        try {
                            importAndOpenStudio(source, onEditorChange, store, start, end, title, importFailure, preparedMusic,
                                programs, trashCount, queueIDs, message, editRevision, transport, workState, history,
                                historyVersion, selected, showLibrary, focusedGroupID, repetitionRetry, activeProgramID)
                        } finally {
                            // working is cleared in finally, so a failed import does not leave the
                            // screen marked busy.
                            workState.working = false
                        }
                    }
                },
                operationError = importFailure.value,
            )
        }
        val shared = transport.program
        if (shared != null && showShare.value) {
            // The share sheet is told whether audio is present so it can offer the bundle choice;
            // the program is captured when the sheet is composed.
            StudioShareSheet(transport.hasAudio, { showShare.value = false }) { bundle, saveOnly -> share(shared, bundle, saveOnly) }
        }
        val grouped = transport.program
        if (grouped != null && repeats.value) {
            // The program's repeat groups: each focuses for editing, auditions its sections and sets its members' following.
            StudioSheetFrame("重复段落", { repeats.value = false }) {
                // Recognition progress and any error are shown above the groups. The retry button
                // bumps the counter that restarts the effect at 578.
                if (recognizingRepeats.value) Text("正在识别重复段落…")
                repetitionError.value?.let { error ->
                    Text(error)
                    TextButton({ repetitionRetry.intValue += 1 }) { Text("重试") }
                }
                StudioRepeatGroups.groups(grouped).forEachIndexed { index, group ->
                    StudioRepeatGroupContent(
                        index, group, busy, FocusRepeatGroupFunction(workState, transport, focusedGroupID, fineEditing, repeats, selected),
                        transport.hasAudio, AuditionRangeFunction(transport), MaterialTheme.colorScheme,
                    ) { groupID, sectionID, state ->
                        launch {
                            // A member's new state is applied as an edit limited to the focused
                            // group's range. When no group is focused, that range is null.
                            applyRepeatMemberState(transport, grouped, groupID, sectionID, state, editRevision,
                                grouped.repeatGroups.firstOrNull { it.id == focusedGroupID.value }?.source, history,
                                focusedGroupID, historyVersion, selected, message)
                        }
                    }
                }
            }
        }
        // An empty message means no alert; both dismissing and the OK button clear it.
        if (message.value.isNotEmpty()) {
            AlertDialog(
                onDismissRequest = { message.value = "" },
                confirmButton = { TextButton({ message.value = "" }) { Text("好") } },
                text = { Text(message.value) },
            )
        }
    }
}
