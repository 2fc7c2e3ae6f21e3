/*
 * Runs a suspend update block and turns its outcome into the controller's state. If the update is
 * cancelled, the phase becomes "cancelled", unless the controller's own scope is no longer active,
 * in which case the cancellation is rethrown. Any other exception is shown through the session and
 * sets the phase to "unconfirmed" if installing, reconnecting or verifying had already started,
 * and to "error" otherwise. In every case the finally step records a "finished" journal event and
 * finishes the journal without being cancelled. It then clears busy, stores the journal file as
 * the diagnostic file, drops the journal and tells the session that updating has stopped.
 */
package com.belnefen.lightcontrol.ydp

import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class UpdateRunner(
    private val block: suspend () -> Unit,
    private val controller: YdpFirmwareController,
) {
    suspend fun run() {
        try {
            block()
        } catch (error: CancellationException) {
            // Only a cancellation of this update alone is reported as the cancelled phase; when
            // the controller's whole scope has ended, the exception must keep propagating.
            if (!controller.scope.isActive) throw error
            controller.update("cancelled", "已取消更新")
        } catch (error: Exception) {
            val missing = controller.mutable.value.phase in listOf(
                "installing",
                "reconnecting",
                "verifying",
            )
            controller.update(
                if (missing) "unconfirmed" else "error",
                error.message ?: "更新尚未完成",
            )
            controller.session.showError(error)
        } finally {
            applyResult(finishJournal())
        }
    }

    private suspend fun finishJournal(): File? {
        val journal = controller.journal
        journal?.record(
            "finished",
            JSONObject()
                .put("phase", controller.mutable.value.phase)
                .put("ready", controller.session.state.value.ready),
        )
        // The journal is closed out even when the update itself was cancelled.
        return withContext(NonCancellable) { controller.journal?.finish() }
    }

    private fun applyResult(file: File?) {
        val state = controller.mutable.value
        // With no journal file, the earlier diagnostic file is kept but diagnosticError flags
        // the gap.
        val diagnostic = file ?: state.diagnosticFile
        controller.mutable.value = state.copy(
            busy = false,
            diagnosticFile = diagnostic,
            diagnosticError = file == null,
        )
        controller.journal = null
        controller.session.setUpdating(false, controller.mutable.value.phase, controller.mutable.value.progress)
    }
}
