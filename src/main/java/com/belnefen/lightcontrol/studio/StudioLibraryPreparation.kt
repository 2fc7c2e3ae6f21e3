/*
 * Prepares the studio program library at startup. It marks workState as preparing, waits for
 * pending draft saves, and recovers interrupted audio and import transactions on the IO
 * dispatcher. It then reloads programs through refresh, chooses a program to open and restores the
 * focused repeat group. A recovered import is acknowledged only after the library has been
 * reloaded. Cancellation is rethrown, while other failures become workState.initializationError.
 * The finally block resets the shared state only while this coroutine's job is still the
 * registered preparationJob.
 */
package com.belnefen.lightcontrol.studio

import android.content.Context
import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runInterruptible

internal suspend fun prepareStudioLibrary(
    scope: CoroutineScope,
    transport: StudioTransport,
    context: Context,
    workState: StudioWorkState,
    store: StudioStore,
    playerMode: Boolean,
    message: MutableState<String?>,
    audioTransactions: StudioAudioTransactions,
    preparedMusic: MutableState<StudioPreparedMusic?>,
    importTransactions: StudioImportTransactions,
    keyService: StudioKeyService,
    programs: MutableState<List<StudioProgram>>,
    trashCount: MutableIntState,
    queueIds: MutableState<List<String>>,
    focusedGroupId: MutableState<String?>,
    activeProgramId: MutableState<String?>,
    editRevision: StudioEditRevision,
    history: StudioHistory,
    historyVersion: MutableIntState,
    selected: MutableState<String?>,
    showLibrary: MutableState<Boolean>,
    repetitionRetry: MutableIntState
) {
    // The start time feeds the elapsed milliseconds logged in the finally block.
    val startedAt = SystemClock.elapsedRealtime()
    // Following music defaults to true when the preference has never been stored.
    transport.follow(
        context.getSharedPreferences("LightStudio", Context.MODE_PRIVATE)
            .getBoolean("follows-music", true)
    )
    workState.preparing = true
    workState.libraryLoaded = false
    workState.initializationError = null
    workState.showInitializationError = false
    // The job is recorded so the finally block can tell whether a later preparation has replaced
    // this one.
    val job = currentCoroutineContext()[Job]
    workState.preparationJob = job
    val preparationCache = StudioCacheControl.beginTask()
    // This becomes true only after refresh succeeds, and it is published as libraryLoaded.
    var loaded = false
    try {
    // Pending draft saves finish before anything is read, so refresh sees their results.
    store.awaitDraftSaves()
    store.takeDraftSaveFailure()?.let {
        message.value = "上次退出时保存失败，请核对节目并重新保存。"
    }
    // Cancellation is rethrown so it reaches the outer handler; any other failure only sets a
    // message and yields null.
    val audioRecovery = try {
        runInterruptible(Dispatchers.IO) { audioTransactions.recover() }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        message.value = studioImportError(error)
        null
    }
    if (audioRecovery != null) {
        preparedMusic.value = audioRecovery.prepared
        // When recovery returns neither prepared music nor a program, the incomplete audio was
        // rolled back.
        if (audioRecovery.prepared == null && audioRecovery.program == null) {
            message.value = "音频处理中断，已回滚本次未完成文件，请重新选择音源。"
        }
    } else {
        // Without a recovery result, prepared music is dropped once its file no longer exists.
        preparedMusic.value?.file?.let { file ->
            if (!file.isFile) preparedMusic.value = null
        }
    }
    val published = try {
        runInterruptible(Dispatchers.IO) {
            importTransactions.recover(
                keyService.keys,
                keyService::bundleKeyLookup
            ) { file -> StudioAudio.inspect(file) }
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        message.value = studioImportError(error)
        null
    }
    // An audio-recovered program takes precedence over a published import.
    var restored = audioRecovery?.program ?: published
    refresh(store, programs, trashCount, queueIds, message)
    loaded = true
    // The focus is captured before openProgram, which receives focusedGroupId and may change it.
    val restoredFocus = focusedGroupId.value
    if (restored == null) {
        // Otherwise, the program matching the current activeProgramId is reused.
        restored = programs.value.firstOrNull { candidate -> candidate.id == activeProgramId.value }
    }
    // A program already loaded in the transport wins over the restored one.
    activeProgramId.value = transport.program?.id ?: restored?.id
    if (transport.program == null) {
        if (restored == null) {
            // Player mode falls back to the first program, while edit mode opens nothing.
            restored = if (playerMode) programs.value.firstOrNull() else null
        }
        if (restored != null) {
            openProgram(
                editRevision, transport, store, workState, history, historyVersion,
                selected, showLibrary, focusedGroupId, repetitionRetry,
                activeProgramId, restored, fromPlayer = false, restoreMemento = true
            )
        }
    }
    // The recovered bundle is acknowledged only once it is back in the library.
    published?.let { program ->
        runInterruptible(Dispatchers.IO) { importTransactions.acknowledge(program.id) }
    }
    // The focus survives only if the transport's program still has a group with that id; with no
    // program loaded, it becomes null.
    val focusStillExists = restoredFocus != null && transport.program?.let { program ->
        StudioRepeatGroups.groups(program).any { group -> group.id == restoredFocus }
    } == true
    focusedGroupId.value = restoredFocus?.takeIf { focusStillExists }
    transport.program?.let { program ->
        val focusedId = focusedGroupId.value
        if (focusedId != null) {
            // first cannot fail here, because focusedGroupId is non-null only when such a group
            // was just found.
            val group = StudioRepeatGroups.groups(program)
                .first { candidate -> candidate.id == focusedId }
            // The first clip that overlaps the group's source is selected, or null if none does.
            selected.value = program.clips
                .firstOrNull { clip -> StudioEditingScope.portion(clip, group.source) != null }?.id
        }
    }
    } catch (error: CancellationException) {
        // The retry message is set only when the scope is alive and the user is not leaving.
        if (scope.isActive && !workState.leaving) {
            workState.initializationError = "节目准备已取消，已保存的数据保留。可重试继续准备。"
        }
        throw error
    } catch (error: Exception) {
        workState.initializationError = error.message ?: "节目库读取失败，请重试。"
    } finally {
        preparationCache.close()
        // A stale preparation or a dead scope leaves the shared work state untouched.
        if (scope.isActive && workState.preparationJob == job) {
            workState.preparationJob = null
            workState.preparing = false
            workState.libraryLoaded = loaded
            Log.i("StudioStartup", "library_ready_ms=${SystemClock.elapsedRealtime() - startedAt} programs=${programs.value.size} success=$loaded")
            workState.showInitializationError =
                workState.initializationError != null && !workState.leaving
        }
    }
}
