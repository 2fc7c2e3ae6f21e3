/*
 * Runs the app update flow as one state machine published through state: check asks the source for
 * a release, download fetches it with progress reports, and installationFile verifies the package
 * before handing it out. Only one operation is tracked at a time, in operation, and each one
 * carries a ticket taken from revision. A result whose ticket no longer matches is dropped, so
 * dismiss only has to bump revision and cancel. Visibility follows manualRequest and dismissed, so
 * automatic checks stay quiet after the user closed an offer.
 */
package com.belnefen.lightcontrol.updates

import androidx.lifecycle.Lifecycle
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AppUpdateController(
    private val source: AppUpdateSource,
    private val scope: CoroutineScope,
) {
    private val mutable = MutableStateFlow(AppUpdateState())
    val state: StateFlow<AppUpdateState> = mutable.asStateFlow()
    /**
     * Lets the automatic check run once per controller; manual checks ignore this flag.
     */
    private var automaticStarted = false
    /**
     * Set by dismiss and never cleared, so later automatic results with a release stay hidden.
     */
    private var dismissed = false
    private var manualRequest = false
    private var revision = 0
    private var operation: Job? = null

    fun check(manual: Boolean) {
        if (!manual) {
            if (automaticStarted) return
            automaticStarted = true
        }
        if (manual) {
            // A manual request during a running operation still shows its progress instead of
            // doing nothing.
            manualRequest = true
            mutable.value = state.value.copy(visible = true)
        }
        if (operation != null) return
        // A manual check keeps an already downloaded package instead of replacing it with a fresh
        // check.
        if (manual && state.value.phase == UpdatePhase.Ready) return
        // Clears a manual flag left from an earlier run when this check is automatic.
        manualRequest = manual
        mutable.value = AppUpdateState(phase = UpdatePhase.Checking, visible = manual)
        start { ticket ->
            try {
                val release = source.check()
                if (ticket != revision) return@start
                // Example: an automatic check after dismiss that finds a release gives false ||
                // (true && false) = false, so it stays hidden; a manual check is shown whatever it
                // finds.
                mutable.value = AppUpdateState(
                    phase = if (release == null) UpdatePhase.Latest else UpdatePhase.Available,
                    release = release,
                    visible = manualRequest || release != null && !dismissed,
                )
            } catch (error: CancellationException) {
                // Rethrown so cancellation by dismiss is not reported as a failed check.
                throw error
            } catch (error: Exception) {
                if (ticket == revision) {
                    mutable.value = AppUpdateState(
                        phase = UpdatePhase.Failed,
                        message = appUpdateFailureMessage(error, "检查失败，请稍后重试"),
                        visible = manualRequest,
                    )
                }
            }
        }
    }

    fun download() {
        if (operation != null) return
        val release = state.value.release ?: return
        mutable.value = state.value.copy(
            phase = UpdatePhase.Downloading,
            file = null,
            downloaded = 0,
            message = "",
            visible = true,
        )
        start { ticket ->
            try {
                // Each progress report posts a coroutine on scope; the ticket and phase guard
                // keeps a late report from overwriting the state after dismiss, completion or
                // failure.
                val file = source.download(release) { bytes ->
                    scope.launch {
                        if (ticket == revision && state.value.phase == UpdatePhase.Downloading) {
                            mutable.value = state.value.copy(downloaded = bytes)
                        }
                    }
                }
                if (ticket == revision) {
                    // Reports the full release size as downloaded, whatever the last progress
                    // value was.
                    mutable.value = state.value.copy(
                        phase = UpdatePhase.Ready,
                        file = file,
                        downloaded = release.sizeBytes,
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (ticket == revision) {
                    // retryDownload makes retry download again instead of starting a new check.
                    mutable.value = state.value.copy(
                        phase = UpdatePhase.Failed,
                        message = appUpdateFailureMessage(error, "下载失败，请重试"),
                        retryDownload = true,
                    )
                }
            }
        }
    }

    /** Verifies the downloaded package and returns it while it is still current, otherwise null. */
    suspend fun installationFile(): File? {
        val current = state.value
        if (current.phase != UpdatePhase.Ready || operation != null) return null
        val file = current.file ?: return null
        val release = current.release ?: return null
        // Takes its own ticket without start, because it runs in the caller's coroutine rather
        // than on scope.
        val ticket = ++revision
        // Registers the caller's job so dismiss can cancel verification, and check or download
        // refuse to start meanwhile.
        operation = coroutineContext[Job]
        mutable.value = current.copy(phase = UpdatePhase.Verifying)
        try {
            source.verify(file, release)
            if (ticket != revision) return null
            mutable.value = state.value.copy(phase = UpdatePhase.Ready)
            return file
        } catch (error: CancellationException) {
            // If still current when cancelled, the package goes back to Ready so installation can
            // be tried again.
            if (ticket == revision) mutable.value = state.value.copy(phase = UpdatePhase.Ready)
            throw error
        } catch (error: Exception) {
            // Dropping the file forces a new download before installation.
            if (ticket == revision) {
                mutable.value = state.value.copy(
                    phase = UpdatePhase.Failed,
                    file = null,
                    message = appUpdateFailureMessage(error, "安装包校验失败，请重新下载"),
                    retryDownload = true,
                )
            }
            return null
        } finally {
            // A dismiss in between already cleared operation, so only the current ticket may clear
            // it.
            if (ticket == revision) operation = null
        }
    }

    /**
     * Verifies the downloaded package for the installer. It fails when no package is ready or it
     * fails verification (installationFile then shows why), or when the screen left the foreground
     * meanwhile, so the installer never starts behind the user's back.
     */
    suspend fun prepareInstallation(lifecycle: Lifecycle): Result<File> {
        val file = installationFile() ?: return Result.failure(IllegalStateException("安装包尚未就绪"))
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            return Result.failure(IllegalStateException("应用不在前台"))
        }
        return Result.success(file)
    }

    fun confirmAvailableAction() = download()

    /** Closes the up-to-date answer of a manual check without counting as dismissing an offer. */
    fun acknowledgeLatest() {
        manualRequest = false
        mutable.value = state.value.copy(visible = false)
    }

    fun retry() {
        // retryDownload is set only by download and verification failures, so those repeat the
        // download, while other failures start a manual check.
        if (state.value.retryDownload) download() else check(manual = true)
    }

    /** fallbackPackage keeps a verified package in the state when the installer could not start. */
    fun installationMessage(message: String, fallbackPackage: File? = null) {
        // Without fallbackPackage the current file is kept.
        mutable.value = state.value.copy(message = message, file = fallbackPackage ?: state.value.file)
    }

    fun dismiss() {
        dismissed = true
        manualRequest = false
        // Bumping revision makes a running operation drop its result even if it does not react to
        // cancellation.
        revision++
        operation?.cancel()
        operation = null
        val current = state.value
        // Example: a dismissed download goes back to Available with progress reset, keeping the
        // release for a later download; a dismissed verification falls back to Ready.
        mutable.value = when (current.phase) {
            UpdatePhase.Checking -> AppUpdateState()
            UpdatePhase.Downloading -> current.copy(
                phase = UpdatePhase.Available,
                downloaded = 0,
                visible = false,
            )
            UpdatePhase.Verifying -> current.copy(phase = UpdatePhase.Ready, visible = false)
            else -> current.copy(visible = false)
        }
    }

    private fun start(block: suspend (Int) -> Unit) {
        val ticket = ++revision
        // A lazy start assigns operation before the block runs; with an immediate dispatcher, a
        // block that ends without suspending would otherwise clear operation first and leave a
        // finished job stored, blocking later checks and downloads.
        operation = scope.launch(start = CoroutineStart.LAZY) {
            try {
                block(ticket)
            } finally {
                // Only the current ticket clears operation, so a cancelled older job cannot
                // release a newer one.
                if (ticket == revision) operation = null
            }
        }
        operation?.start()
    }
}
