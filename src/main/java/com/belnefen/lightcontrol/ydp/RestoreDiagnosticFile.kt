package com.belnefen.lightcontrol.ydp

import java.io.File

private class RestoreDiagnosticFile(
    private val controller: YdpFirmwareController,
    private val previous: File?,
) {
    // Only restores the earlier diagnostic file when none has been set since.
    suspend operator fun invoke() {
        if (controller.mutable.value.diagnosticFile == null) {
            // previous may itself be null, in which case the field simply stays null.
            controller.mutable.value = controller.mutable.value.copy(diagnosticFile = previous)
        }
    }
}
