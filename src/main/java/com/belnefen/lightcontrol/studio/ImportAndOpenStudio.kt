/*
 * Finishes a prepared music import off the main thread, then updates the shared Compose state and
 * opens the result in the editor. The blocking finish call runs on the IO dispatcher and can be
 * interrupted. On any failure, a message goes into importFailure and the exception is rethrown, so
 * no later step runs. On success, the pending music is cleared, the lists are refreshed, the
 * program is opened, and onEditorChange(true) runs last.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

internal suspend fun importAndOpenStudio(
    source: StudioPreparedMusic,
    onEditorChange: (Boolean) -> Unit,
    store: StudioStore,
    start: Int,
    end: Int,
    title: String,
    importFailure: MutableState<String?>,
    preparedMusic: MutableState<StudioPreparedMusic?>,
    programs: MutableState<List<StudioProgram>>,
    trashCount: MutableIntState,
    queueIDs: MutableState<List<String>>,
    statusMessage: MutableState<String>,
    editRevision: StudioEditRevision,
    transport: StudioTransport,
    workState: StudioWorkState,
    history: StudioHistory,
    historyVersion: MutableIntState,
    selected: MutableState<String>,
    showLibrary: MutableState<Boolean>,
    focusedGroupID: MutableState<String?>,
    repetitionRetry: MutableIntState,
    activeProgramID: MutableState<String?>
) {
    val result = try {
        runInterruptible(Dispatchers.IO) {
            StudioImports.finish(store, source, start, end, title)
        }
    } catch (error: CancellationException) {
        importFailure.value = "分析已取消，所选音源已保留，可调整后重新生成。"
        throw error
    } catch (error: Exception) {
        importFailure.value = error.message ?: "生成失败，所选音源已保留，请重试。"
        throw error
    }
    preparedMusic.value = null
    refresh(store, programs, trashCount, queueIDs, statusMessage)
    open(
        editRevision,
        transport,
        store,
        workState,
        history,
        historyVersion,
        selected,
        showLibrary,
        focusedGroupID,
        repetitionRetry,
        activeProgramID,
        result,
        source.associated?.id == result.id
    )
    onEditorChange(true)
}
