package com.belnefen.lightcontrol.ydp

import java.io.File

data class YdpFirmwareView(
    val phase: String = "idle",
    val message: String = "",
    val releases: List<YdpRelease> = emptyList(),
    val progress: Float = 0f,
    val busy: Boolean = false,
    val diagnosticFile: File? = null,
    val diagnosticError: Boolean = false
) {
    /** A check has answered (or an update has run) since this view was opened. */
    val firmwareChecked: Boolean
        get() = phase !in setOf("idle", "recoverable", "checking")

    /**
     * Cancel is offered only while busy in checking, downloading or transferring; other busy
     * phases cannot be cancelled.
     */
    val canCancel: Boolean
        get() = busy && phase in setOf("checking", "downloading", "transferring")
}
