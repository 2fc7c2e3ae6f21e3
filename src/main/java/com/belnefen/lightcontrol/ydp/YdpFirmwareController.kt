/*
 * Drives a firmware update of the connected device through a YdpSession and publishes progress as
 * a StateFlow of YdpFirmwareView. check() reads the device identity, asks YdpFirmwareService for
 * releases and stores the planned list. install() needs that earlier check; for each planned
 * release it rechecks identity and device state, downloads, streams the package in chunks,
 * commits, then waits for the device to report the new version. resume() re-enters only the
 * install-and-verify stage. Every run goes through launch, which allows one active job and opens a
 * fresh journal, and cancel() only sets a flag that checkCancelled() acts on at fixed points.
 */
package com.belnefen.lightcontrol.ydp

import android.os.SystemClock
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

class YdpFirmwareController(
    internal val session: YdpSession,
    private val diagnosticDirectory: File,
) {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so later check, install or
     * resume runs can still launch after a failure.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val mutable = MutableStateFlow(YdpFirmwareView())
    val view: StateFlow<YdpFirmwareView> = mutable.asStateFlow()
    private val service = YdpFirmwareService()
    /**
     * Set by check() and compared by install() against a fresh identity read before each release,
     * so a different device behind the same session is refused.
     */
    private var checkedIdentity: YdpIdentity? = null
    private var job: Job? = null
    /**
     * Set by cancel() and acted on only when a running job reaches checkCancelled(), so
     * cancellation takes effect at the next checkpoint.
     */
    private var cancelled = false
    /**
     * True from the acknowledged update.begin until update.install is sent; while true, a
     * cancellation also asks the device to abort its update.
     */
    private var remoteStarted = false
    internal var journal: YdpFirmwareJournal? = null
    /**
     * Holds the last phase and tenth-of-progress bucket written to the journal, so repeated
     * updates inside one bucket are not logged again.
     */
    private var lastDiagnosticStep = ""

    init {
        // Runs off the main thread to scan for earlier ydp-update-*.jsonl journals; if any exists,
        // the view only reports a recoverable state and nothing is resumed automatically.
        scope.launch(Dispatchers.IO) {
            val previous = diagnosticDirectory.listFiles()
                .orEmpty()
                .filter { it.isFile && it.name.startsWith("ydp-update-") && it.extension == "jsonl" }
                .maxByOrNull { it.lastModified() }
            withContext(Dispatchers.Main.immediate) {
                previous?.let {
                    mutable.value = mutable.value.copy(
                        phase = "recoverable",
                        message = "发现上次更新日志，不会自动恢复安装",
                    )
                }
            }
        }
    }

    internal fun update(phase: String, message: String, progress: Float = mutable.value.progress) {
        // Progress is bucketed by tenths: 0.37 in transferring gives "transferring:3", so the
        // journal gets one entry per phase change or per tenth, not one per chunk. A new message
        // inside the same bucket is not journaled.
        val diagnosticStep = "$phase:${(progress * 10).toInt()}"
        if (diagnosticStep != lastDiagnosticStep) {
            lastDiagnosticStep = diagnosticStep
            journal?.record(
                "phase",
                JSONObject()
                    .put("phase", phase)
                    .put("progress", progress)
                    .put("message", message)
                    .put("connectionGeneration", session.connectionGeneration),
            )
        }
        mutable.value = mutable.value.copy(phase = phase, message = message, progress = progress)
        // The session learns the busy flag, phase and progress on every update, including steps
        // not written to the journal.
        session.setUpdating(mutable.value.busy, phase, progress)
    }

    private fun launch(block: suspend () -> Unit) {
        // A second call while a job is active is silently ignored; its flags, journal and view are
        // left untouched.
        if (job?.isActive == true) return
        cancelled = false
        remoteStarted = false
        mutable.value = mutable.value.copy(busy = true)
        // Each run opens a new journal, and lastDiagnosticStep is cleared so that run's first
        // phase is always recorded.
        journal = YdpFirmwareJournal(diagnosticDirectory, scope)
        lastDiagnosticStep = ""
        journal?.record("started", JSONObject().put("protocol", "belnefen_ydp"))
        session.setUpdating(true, "checking", 0f)
        job = scope.launch { UpdateRunner(block, this@YdpFirmwareController).run() }
    }

    /**
     * Model and serial fall back across several field names; if none is present the value is
     * blank, which resume() rejects.
     */
    private suspend fun identity(): YdpIdentity {
        val device = session.read("device")
        return YdpIdentity(
            protocol = "belnefen_ydp",
            bluetoothName = session.name,
            model = device.optString("model").ifBlank { device.optString("device_model") },
            serial = device.optString("serial")
                .ifBlank { device.optString("sn") }
                .ifBlank { device.optString("serial_number") },
        )
    }

    fun check() = launch {
        update("checking", "正在检查更新", 0f)
        // The connection generation is captured before the network check so a reconnect during the
        // release lookup is detected afterwards.
        val connectionGeneration = session.connectionGeneration
        session.read("update")
        val identity = identity()
        checkedIdentity = identity
        val releases = service.check(identity)
        checkCancelled()
        if (connectionGeneration != session.connectionGeneration ||
            !session.state.value.ready) error("设备连接已变化，请重新检查更新")
        val planned = service.plan(releases, session.state.value.section("device"))
        mutable.value = mutable.value.copy(releases = planned)
        update(
            "available",
            if (planned.isEmpty()) "当前已是最新版本"
            else "发现 ${planned.size} 项更新，先更新蓝牙模块，再更新主控",
            0f,
        )
    }

    fun install() = launch {
        val verifiedIdentity = checkedIdentity ?: error("请先检查更新")
        if (mutable.value.releases.isEmpty()) error("当前没有待安装更新")
        val plan = mutable.value.releases
        // Releases are handled in planned order; any error stops the loop, and the plan is cleared
        // only after every release has been verified.
        plan.forEachIndexed { index, release ->
            checkCancelled()
            val releaseConnectionGeneration = session.connectionGeneration
            if (identity() != verifiedIdentity) error("设备身份已变化，请重新检查更新")
            requireFreshInstallState(release)
            update(
                "downloading",
                "正在下载${release.target.title}固件（${index + 1}/${plan.size}）",
                0f,
            )
            val verified = service.download(release)
            journal?.record(
                "package_verified",
                JSONObject()
                    .put("target", release.target.wire)
                    .put("version", release.version)
                    .put("bytes", release.size)
                    .put("sha256", release.sha256),
            )
            checkCancelled()
            // The download may take long, so the connection and the device's install state are
            // checked again before any data is sent.
            if (releaseConnectionGeneration != session.connectionGeneration ||
                !session.state.value.ready
            ) error("下载期间设备连接已变化，请重新检查更新")
            requireFreshInstallState(release)
            transfer(verified)
            installAndVerify(release.target, release.version, verifiedIdentity.serial)
        }
        mutable.value = mutable.value.copy(releases = emptyList())
        update("complete", "更新完成，已重新读取设备版本", 1f)
    }

    /**
     * Refuses to start when the device does not permit a new install, when either firmware version
     * reads as missing or non-positive, or when the release is not newer: installed 105 with
     * release 105 is rejected, 106 is accepted.
     */
    private suspend fun requireFreshInstallState(release: YdpRelease) {
        val state = YdpFirmwarePolicy.read(session.read("update"))
        if (!state.permitsInstall) {
            error("设备当前不允许开始新升级，请刷新状态或继续安装")
        }
        val current = session.read("device")
        YdpFirmwareTarget.entries.forEach { target ->
            val key = if (target == YdpFirmwareTarget.Main) "ciu_fw" else "esp_fw"
            // Both targets must have a readable version, not only the one being updated.
            if ((YdpFirmwarePackage.deviceVersion(current.optString(key), target) ?: 0L) <= 0L) {
                error("设备版本尚未完整读取，请刷新状态")
            }
        }
        val versionKey = if (release.target == YdpFirmwareTarget.Main) "ciu_fw" else "esp_fw"
        val installedVersion = YdpFirmwarePackage.deviceVersion(
            current.getString(versionKey),
            release.target,
        ) ?: error("设备版本无法确认")
        if (release.version <= installedVersion) {
            error("已拒绝安装低于或等于当前版本的固件")
        }
    }

    /**
     * Sends update.begin with size, CRC32 and version, streams the bytes, confirms receipt,
     * commits, then checks the device's read-back state before returning.
     */
    private suspend fun transfer(yfp: YdpFirmwarePackage) {
        val release = yfp.release
        val bytes = yfp.bytes
        val connectionGeneration = session.connectionGeneration
        update("transferring", "正在传输固件", 0f)
        session.request(
            "update.begin",
            JSONObject()
                .put("target", release.target.wire)
                .put("protocol", 1)
                .put("size", bytes.size)
                .put("crc32", yfp.crc32)
                .put("version", release.version),
        )
        // Set only after the begin request returns, so a cancellation before it does not send
        // update.cancel.
        remoteStarted = true
        journal?.record(
            "begin_ack",
            JSONObject()
                .put("target", release.target.wire)
                .put("version", release.version)
                .put("size", bytes.size),
        )
        var cursor = 0
        var unconfirmedPackets = 0
        while (cursor < bytes.size) {
            checkCancelled()
            val connected = connectionGeneration == session.connectionGeneration &&
                session.state.value.ready
            if (!connected) error("升级传输已中断，请重新连接并读取设备状态")
            // The last chunk may be shorter: 1,000 bytes with a chunk size of 240 gives four
            // chunks of 240 and one of 40.
            val size = minOf(session.firmwareChunkSize, bytes.size - cursor)
            session.writeFirmwareChunk(cursor, bytes.copyOfRange(cursor, cursor + size))
            cursor += size
            unconfirmedPackets += 1
            // Receipt is confirmed every 12 chunks and after the final one; with 50 chunks,
            // confirmations happen at 12, 24, 36, 48 and 50, and progress advances only at those
            // points.
            if (unconfirmedPackets == 12 || cursor == bytes.size) {
                confirmReceived(cursor, bytes.size)
                unconfirmedPackets = 0
                update("transferring", "正在传输固件", cursor.toFloat() / bytes.size)
            }
        }
        // A cancellation requested during the last window is honoured before commit, while
        // remoteStarted still triggers update.cancel.
        checkCancelled()
        confirmReceived(bytes.size, bytes.size)
        // Receipt is confirmed again around the commit request, and the read-back below must show
        // a ready, verified state for this version and target with no error.
        session.request("update.commit")
        confirmReceived(bytes.size, bytes.size)
        val committed = YdpFirmwarePolicy.read(session.read("update"))
        journal?.record(
            "commit_readback",
            JSONObject()
                .put("state", committed.state)
                .put("target", committed.target)
                .put("version", committed.version)
                .put("recoverable", committed.verified),
        )
        // For the Main target the device may report either its wire name or CIU32D655.
        val targetMatches = committed.target in buildList {
            add(release.target.wire)
            if (release.target == YdpFirmwareTarget.Main) add("CIU32D655")
        }
        if (committed.state != "ready" || !committed.verified ||
            committed.version != release.version || !targetMatches ||
            committed.error != null
        ) {
            error("设备尚未确认固件校验完成，请刷新状态")
        }
        checkCancelled()
    }

    /**
     * Polls the update section up to three times, 80 ms apart, and fails if the device never
     * reports enough bytes; an error state fails at once without retrying.
     */
    private suspend fun confirmReceived(submittedBytes: Int, totalBytes: Int) {
        repeat(3) {
            val status = session.read("update")
            val state = YdpFirmwarePolicy.read(status)
            if (state.state == "error" || state.error != null) {
                error("设备拒绝固件数据：${state.error ?: "状态异常"}")
            }
            // Received must be a finite whole number between submittedBytes and totalBytes: with
            // 2,400 submitted of 10,000, 2,400 or 3,000 passes while 2,399 or 2,400.5 retries.
            val received = status.opt("received") as? Number
            if (received != null && received.toDouble().isFinite() &&
                received.toDouble() % 1.0 == 0.0 &&
                received.toDouble() >= submittedBytes &&
                received.toDouble() <= totalBytes
            ) return
            delay(80)
        }
        error("设备未确认收到完整升级数据，请刷新状态")
    }

    /**
     * Sends update.install, then for up to 90 seconds on the monotonic clock reconnects when
     * needed and retries verifyInstall until it succeeds, fails hard, or time runs out.
     */
    private suspend fun installAndVerify(target: YdpFirmwareTarget, version: Long, serial: String) {
        update("installing", "设备内部正在更新中，请保持正常供电", 1f)
        val installGeneration = session.connectionGeneration
        val startedAt = SystemClock.elapsedRealtime()
        val deadline = startedAt + 90_000
        var nextReconnectAt = 0L
        try {
            session.request("update.install")
        } catch (error: Exception) {
            // An ack timeout, or any failure once the session is no longer ready, is tolerated
            // here and the polling loop decides the outcome; other errors on a ready session are
            // rethrown.
            if (error !is YdpAckTimeout && session.state.value.ready) throw error
        }
        // Cleared before reconnecting so a later cancellation no longer sends update.cancel.
        remoteStarted = false
        update("reconnecting", "正在重新连接并核对版本", 1f)
        while (SystemClock.elapsedRealtime() < deadline) {
            if (!session.state.value.ready) {
                val now = SystemClock.elapsedRealtime()
                // A reconnect is attempted at most every 12 seconds and only when the session is
                // fully disconnected; while not ready the loop polls every second.
                if (!session.state.value.connected && now >= nextReconnectAt) {
                    nextReconnectAt = now + 12_000
                    session.connect()
                }
                delay(1_000)
                continue
            }
            // Verification errors are caught so transient read failures only cause another attempt
            // two seconds later.
            val status = runCatching { verifyInstall(target, version, serial, installGeneration, startedAt) }
            if (status.getOrDefault(false)) {
                journal?.record(
                    "version_verified",
                    JSONObject()
                        .put("target", target.wire)
                        .put("version", version)
                        .put("connectionGeneration", session.connectionGeneration),
                )
                return
            }
            val failure = status.exceptionOrNull()
            if (failure != null) {
                val messageText = failure.message.orEmpty()
                // Only the identity-mismatch and install-error messages from verifyInstall end the
                // wait, matched by message text, so changing those strings changes this behaviour.
                if ("身份不匹配" in messageText || "设备报告安装错误" in messageText) {
                    throw failure
                }
            }
            delay(2_000)
        }
        error("更新结果尚未确认。请保持设备供电，重新连接后刷新状态；不要重复安装")
    }

    /**
     * Returns true only when the serial matches, both firmware versions are positive, the target's
     * version equals the expected one and the target's state check holds. Failures are thrown only
     * for a different serial or an error state for this target and version.
     */
    private suspend fun verifyInstall(
        target: YdpFirmwareTarget,
        version: Long,
        serial: String,
        previousGeneration: Long,
        startedAt: Long,
    ): Boolean {
        val device = session.read("device")
        val status = YdpFirmwarePolicy.read(session.read("update"))
        val reconnectSerial = device.optString("serial")
            .ifBlank { device.optString("sn") }
            .ifBlank { device.optString("serial_number") }
        if (reconnectSerial != serial) error("重连设备身份不匹配")
        if (status.state == "error" && status.version == version &&
            status.target in listOf(target.wire, if (target == YdpFirmwareTarget.Main) "CIU32D655" else target.wire)
        ) {
            error("设备报告安装错误：${status.error ?: "未知"}。请保持供电并检查设备状态")
        }
        val bluetoothVersion = YdpFirmwarePackage.deviceVersion(device.optString("esp_fw"), YdpFirmwareTarget.Bluetooth)
        val mainVersion = YdpFirmwarePackage.deviceVersion(device.optString("ciu_fw"), YdpFirmwareTarget.Main)
        val versionMatches =
            (if (target == YdpFirmwareTarget.Bluetooth) bluetoothVersion else mainVersion) == version
        // Main requires a complete update state with no error for this target and version;
        // Bluetooth instead requires a newer connection generation and a state that permits
        // install.
        val stateMatches = if (target == YdpFirmwareTarget.Main) {
            status.state == "complete" &&
                status.error == null &&
                status.target in listOf("CIU32D655", target.wire) &&
                status.version == version
        } else {
            session.connectionGeneration > previousGeneration &&
                status.permitsInstall
        }
        // Both sections must have been read again after the install request was sent.
        val readAt = session.state.value.sectionReadAt
        return bluetoothVersion != null && bluetoothVersion > 0L &&
            mainVersion != null && mainVersion > 0L &&
            versionMatches && stateMatches &&
            (readAt["device"] ?: 0L) > startedAt &&
            (readAt["update"] ?: 0L) > startedAt
    }

    fun resume() = launch {
        update("checking", "正在确认设备恢复状态", 0f)
        val status = YdpFirmwarePolicy.read(session.read("update"))
        if (!status.permitsResume) error("设备尚未明确允许继续安装，请刷新状态")
        val identity = identity()
        if (identity.serial.isBlank()) error("设备身份尚未读取")
        // Any target other than ESP32-C3 is treated as Main, and the serial comes from a fresh
        // read rather than from check().
        val target = if (status.target == "ESP32-C3") YdpFirmwareTarget.Bluetooth else YdpFirmwareTarget.Main
        installAndVerify(target, status.version ?: error("恢复版本缺失"), identity.serial)
        update("complete", "恢复安装完成，已核对设备版本", 1f)
    }

    /**
     * Ignored unless the current view allows cancelling; the running job stops only when it next
     * calls checkCancelled().
     */
    fun cancel() {
        if (mutable.value.canCancel) {
            cancelled = true
            journal?.record("cancel_requested")
        }
    }

    private suspend fun checkCancelled() {
        if (!cancelled) return
        // If the device already acknowledged update.begin, it is asked to cancel and must then
        // permit a new install, or the run fails with an error instead of a cancellation.
        if (remoteStarted) {
            session.request("update.cancel")
            remoteStarted = false
            if (!YdpFirmwarePolicy.read(session.read("update")).permitsInstall) {
                error("设备未确认取消升级，请刷新状态")
            }
        }
        throw CancellationException("用户取消")
    }

    /**
     * Cancels the scope, stopping any running job and the startup journal scan.
     */
    fun close() = scope.cancel()
}
