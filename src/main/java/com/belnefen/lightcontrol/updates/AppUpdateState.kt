/*
 * Snapshot of the update workflow: phase, release, file, bytes downloaded, message and UI flags.
 */
package com.belnefen.lightcontrol.updates

import java.io.File

data class AppUpdateState(
    val phase: UpdatePhase = UpdatePhase.Idle,
    val release: AppRelease? = null,
    val file: File? = null,
    val downloaded: Long = 0,
    val message: String = "",
    val retryDownload: Boolean = false,
    val visible: Boolean = false,
)
