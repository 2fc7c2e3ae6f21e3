/*
 * Runs one transmitter session over either a local network API or Bluetooth and publishes its
 * TxSessionState through a StateFlow. Connect, stop, refresh, power and configuration work each
 * run as an operation job on a main-thread scope. Control and music-frame requests go through a
 * one-slot pending queue that a separate control job drains. The `session` counter is bumped on
 * every disconnect; each coroutine captures it at start and discards its results once it no longer
 * matches, and `controlGeneration` does the same for the control loop alone. Exclusive operations
 * wait for the control job first, and frames flow only between beginMusic and endMusic, stop or
 * disconnect.
 */
package com.belnefen.lightcontrol.transmitter

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.NonCancellable
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/** Active connection transport with at most one owned output stream. */
class TxSession(val ble: TxBleTransport) {
    /**
     * Main.immediate keeps field and state updates made in launched jobs on the main thread, and
     * the SupervisorJob stops one failed child from cancelling the collectors or other jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val state = MutableStateFlow(TxSessionState())
    val snapshot: StateFlow<TxSessionState> = state.asStateFlow()

    /**
     * Incremented only by disconnect; any work that captured an older value treats its result as
     * stale.
     */
    internal var session = 0L
    internal var local: TxLocalAPI? = null
    /**
     * Latest control parameters and whether they are a music frame; a newer offer overwrites one
     * that has not been sent yet.
     */
    internal var pending: Pair<org.json.JSONObject, Boolean>? = null
    private var framesEnabled = false
    /**
     * True while a control send is outstanding, so stop and disconnect treat the output as owned
     * even before ownsOutput is set.
     */
    internal var outputRequestInFlight = false
    /**
     * Bumped by stop and disconnect to end the running control loop; stop does this without
     * invalidating the session.
     */
    internal var controlGeneration = 0L
    internal var lastControlSentNanos = 0L
    private var operationJob: Job? = null
    private var controlJob: Job? = null
    /**
     * Set by disconnect when a local lease is released; connect joins it before validating a new
     * transport.
     */
    private var cleanupJob: Job? = null
    internal var activeTransactionProfile: String? = null
    /** True after stop starts until its worker and terminal completion finish. */
    private var stopping = false

    init {
        scope.launch {
            ble.snapshot.collect { bleState ->
                if (local == null) {
                    // Only while no local API is attached does the Bluetooth status drive the
                    // shown status.
                    state.value = state.value.copy(status = bleState.status)
                }
            }
        }
        // A Bluetooth session that loses its identity mid-session is reset.
        scope.launch { ble.snapshot.collect(TxStateCollector(this@TxSession)) }
    }

    fun connectBle(address: String) = connect { ble.connect(address) }

    fun connectLocal(address: String, expectedDevice: String? = null) {
        // A bad address fails here before connect runs, so the current connection is kept and only
        // the status changes.
        val api = runCatching { TxLocalAPI(address) }.getOrElse {
            state.value = state.value.copy(status = it.message ?: "地址无效")
            return
        }
        connect {
            // Assigned inside the work, after connect's disconnect has cleared it, so send routes
            // over this API.
            local = api
            TxState.parse(send("state"), expectedDevice)
        }
    }

    private fun connect(work: suspend () -> TxState) {
        // Disconnect bumps session first, so the attempt captured next belongs to this connect
        // only.
        disconnect()
        val attempt = session
        state.value = TxSessionState(busy = true, status = "正在校验发射器…")
        operationJob = scope.launch {
            try {
                // Waits until the previous local connection's cleanup has finished, so it cannot
                // overlap the new validation.
                cleanupJob?.join()
                ensureActive()
                // A failed check throws IllegalStateException, but the catch below leaves state
                // alone once the session has moved on.
                check(attempt == session)
                val fresh = work()
                check(attempt == session)
                val transport = local?.host ?: "蓝牙"
                state.value = TxSessionState(
                    device = fresh,
                    status = "已连接 ${fresh.identity.label}",
                    connection = transport,
                )
            } catch (error: CancellationException) {
                // Rethrown so a cancellation from disconnect is not turned into a failure status.
                throw error
            } catch (error: Exception) {
                if (attempt == session) {
                    // A failed current attempt tears down both transports so no half-validated
                    // connection remains.
                    local?.cancel(); local = null; ble.close()
                    state.value = TxSessionState(status = error.message ?: "连接失败")
                }
            } finally {
                if (attempt == session) {
                    state.value = state.value.copy(busy = false)
                }
            }
        }
    }

    internal suspend fun send(
        op: String,
        params: org.json.JSONObject = org.json.JSONObject(),
    ): org.json.JSONObject {
        // If disconnect runs while the request is awaited, the reply is discarded by the throw
        // below, so callers never apply it to a newer connection.
        val attempt = session
        val result = local?.let {
            // Local requests run on the IO dispatcher instead of the main thread.
            withContext(Dispatchers.IO) {
                TxLocalProtocol.sendResult(it, op, params)
            }
        } ?: ble.send(op, params)
        if (attempt != session) {
            throw IllegalStateException("发射器连接已改变")
        }
        return result
    }

    fun offer(
        color: String,
        effect: String,
        speed: Int,
        mask: Int,
        profileID: String,
        frame: Boolean = false,
    ): Boolean {
        // Returns true only when the request was queued; false means it was rejected or could not
        // be built.
        val currentDevice = state.value.device ?: return false
        // Frames are accepted only after beginFrames has succeeded.
        if (frame && !framesEnabled) {
            return false
        }
        if (state.value.busy || state.value.outputBusy) return false
        val profile = currentDevice.profiles.firstOrNull { it.id == profileID } ?: return false
        // The request is built against a copy of the device with the chosen profile active and the
        // profile's zone count. Any exception becomes the status and a false result.
        val request = runCatching {
            txControl(
                currentDevice.copy(
                    activeProfile = profileID,
                    identity = currentDevice.identity.copy(zones = profile.zones),
                ),
                color, effect, speed, mask,
            )
        }.getOrElse {
            state.value = state.value.copy(status = it.message ?: "无法发送")
            return false
        }
        // Latest request wins: a queued one that has not been sent yet is replaced.
        pending = request to frame
        // A running loop will pick up the new pending value, so no second loop is started.
        if (controlJob?.isActive == true) return true
        val attempt = session
        val generation = controlGeneration
        controlJob = scope.launch {
            var failures = 0
            // The loop ends when the session or generation changes, or when pending is empty.
            while (attempt == session && generation == controlGeneration) {
                val (params, frameInput) = pending ?: break
                // Checked again at send time because endMusic or stop may have disabled frames
                // after this was queued; disabled frames are skipped.
                val frameAllowed = frameInput && attempt == session && framesEnabled
                pending = null
                if (frameInput && !frameAllowed) continue
                outputRequestInFlight = true
                try {
                    // Only frames are paced. For example, with a 40 ms minimum gap and 15 ms
                    // elapsed, the loop waits 25 ms; a negative elapsed value skips the wait.
                    val elapsed = ((System.nanoTime() - lastControlSentNanos) / 1_000_000).toInt()
                    // Taken from the device captured when this loop was launched, not from any
                    // later refresh.
                    val minimumGap = currentDevice.minimumControlGapMilliseconds
                    if (frameAllowed && elapsed in 0 until minimumGap) {
                        delay((minimumGap - elapsed).toLong())
                    }
                    // Checked again after the delay, since stop or disconnect may have run
                    // meanwhile.
                    if (attempt != session || generation != controlGeneration) break
                    lastControlSentNanos = System.nanoTime()
                    send("control", params)
                    failures = 0
                    // Only the temporary-failure status written below is cleared; other statuses
                    // stay. Ownership is marked for frames and for any local send.
                    state.value = state.value.copy(
                        status = if (state.value.status.startsWith("控制指令")) "" else state.value.status,
                        ownsOutput = state.value.ownsOutput || frameAllowed || local != null,
                    )
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    failures += 1
                    // Outside frames, a local failure drops both transports and ends the loop
                    // while keeping the device. The session is not bumped here.
                    if (local != null && attempt == session && !framesEnabled) {
                        local?.cancel(); local = null; ble.close()
                        state.value = state.value.copy(
                            status = error.message ?: "发射器已断开",
                            connection = "",
                            ownsOutput = false,
                            outputBusy = false,
                        )
                        break
                    }
                    // Failures reset on success. Two failures in a row give the temporary status,
                    // and the third is reported; a remote error is reported at once.
                    if (shouldReportControlError(error, failures)) {
                        report(error)
                    } else {
                        state.value = state.value.copy(
                            status = "控制指令临时失败…",
                            ownsOutput = false,
                            outputBusy = false,
                        )
                    }
                } finally {
                    // Cleared whether the send succeeded or failed.
                    outputRequestInFlight = false
                }
            }
        }
        return true
    }

    fun cancelPending() {
        pending = null
    }

    fun beginFrames(): Boolean {
        if (state.value.device != null && !state.value.busy && !state.value.outputBusy) {
            framesEnabled = true
            return true
        }
        return false
    }

    /**
     * Does nothing without a sync profile. It waits for a running stop and for the control loop to
     * finish, then enables frames.
     */
    suspend fun beginMusic() {
        state.value.syncProfile ?: return
        val attempt = session
        if (stopping) operationJob?.join()
        controlJob?.join()
        // Throws if a disconnect happened while waiting, or if the device is missing, busy or its
        // output is busy.
        if (attempt != session || !beginFrames()) {
            throw IllegalStateException("发射器尚未准备好，请检查连接后重新播放")
        }
    }

    /** Ends what beginMusic began: no more frames, and the output they took over is given back. */
    fun endMusic() {
        // Disabled first, so the control loop drops any frame still queued.
        framesEnabled = false
        clearRemoteEffectOverride()
    }

    /** Drops the queued request and gives the output back to the transmitter's own effect. */
    fun clearRemoteEffectOverride() {
        cancelPending()
        // Passes false, so a stop is sent only when this session owns the output or a control
        // request is in flight.
        stop(false)
    }

    fun selectForMusic(profile: String, mask: Int) {
        val currentDevice = state.value.device ?: return
        val selected = currentDevice.profiles.firstOrNull { it.id == profile } ?: return
        // The mask must be a nonzero bitmask within the profile's zones; with 3 zones, 1 through 7
        // are accepted. Otherwise IllegalArgumentException reaches the caller.
        require(mask in 1 until (1 shl selected.zones))
        state.value = state.value.copy(syncProfile = profile, syncMask = mask)
    }

    fun removeFromMusic() {
        cancelPending()
        stop(false)
        state.value = state.value.copy(syncProfile = null, syncMask = 0)
    }

    /**
     * The color is scaled by brightness and sent as a static effect at speed 50.
     */
    fun musicFrame(color: String, brightness: Double): Boolean {
        val profile = state.value.syncProfile ?: return false
        return offer(
            TxPhoneEffects.scaled(color, brightness), "static", 50,
            state.value.syncMask, profile, frame = true,
        )
    }

    fun stop(userInitiated: Boolean = true) {
        // A stop already underway ignores further calls until its finally block runs.
        if (stopping) return
        if (state.value.device == null) return
        // Automatic stops are skipped when nothing of this session holds the output.
        if (!userInitiated && !state.value.ownsOutput && !outputRequestInFlight) return
        framesEnabled = false
        controlGeneration += 1
        pending = null
        // Captured before a new job replaces it, so the stop can wait for it below.
        val preemptedControl = controlJob
        val attempt = session
        // A busy operation is cancelled by disconnecting rather than by sending stop after it.
        if (state.value.busy && operationJob?.isActive == true) {
            // Cancelling a running operation disconnects; the device state must be re-read on reconnect.
            disconnect()
            state.value = state.value.copy(
                status = "操作已取消并断开；请重新连接核对设备状态",
            )
            return
        }
        state.value = state.value.copy(busy = true, status = "正在停止发射…")
        stopping = true
        operationJob = scope.launch {
            try {
                // Over the local API the stop is sent only after the ended control job finishes;
                // Bluetooth does not wait.
                if (local != null) preemptedControl?.join()
                val fresh = TxState.parse(send("stop"), state.value.device?.identity?.deviceID)
                if (attempt == session) {
                    outputRequestInFlight = false
                    state.value = state.value.copy(
                        device = fresh,
                        status = "发射已停止",
                        ownsOutput = false,
                        outputBusy = false,
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (attempt == session) {
                    report(error)
                    // On Bluetooth a failed stop closes the link; a local connection is kept.
                    if (local == null) ble.close()
                }
            } finally {
                if (attempt == session) {
                    // If a disconnect intervened, it has already reset this flag.
                    stopping = false
                    state.value = state.value.copy(busy = false)
                }
            }
        }
    }

    /**
     * Ownership is kept only if it was held and the device still reports this channel or no owner.
     */
    fun refresh() = exclusive {
        val fresh = TxState.parse(send("state"), requireNotNull(state.value.device).identity.deviceID)
        state.value = state.value.copy(
            device = fresh, status = "设备状态已更新",
            ownsOutput = state.value.ownsOutput && matchesOwnChannel(fresh),
        )
    }

    fun power(dbm: Int) {
        val current = state.value.device ?: return
        // Only levels the device lists are accepted, and only while its power setting is ready.
        if (dbm !in current.power?.available.orEmpty()) return
        if (current.power?.ready != true) return
        exclusive {
            val fresh = TxState.parse(
                send("settings", org.json.JSONObject().put("txPowerDbm", dbm)),
                current.identity.deviceID,
            )
            val freshPower = fresh.power
            // The reply must show the requested level and a ready state, otherwise the error is
            // reported.
            require(freshPower?.dbm == dbm && freshPower.ready) { "控制距离未获设备确认" }
            state.value = state.value.copy(
                device = fresh, status = "控制距离已保存到设备",
                ownsOutput = matchesOwnChannel(fresh),
            )
        }
    }

    fun loadConfiguration(profile: String) = exclusive {
        // Any failed requirement is thrown inside exclusive, which reports it as the status.
        require(state.value.device?.profileReadWrite == true)
        requireNotNull(state.value.device).requireProfile(profile)
        val value = TxConfiguration.parse(
            send("profile", org.json.JSONObject().put("command", "GET $profile")),
            profile,
        )
        state.value = state.value.copy(configuration = value, status = "已读取设备内配置")
    }

    fun saveConfiguration(draft: TxConfiguration, defaults: Boolean = false) {
        // Does nothing unless a configuration was read first; that read is the baseline for the
        // revision check.
        val baseline = state.value.configuration ?: return
        val attempt = session
        // Validation runs before the device is marked busy, so a bad draft only sets the status.
        runCatching {
            draft.validate()
            requireNotNull(state.value.device).requireProfile(draft.profile)
            require(baseline.profile == draft.profile &&
                baseline.revision == draft.revision)
        }.onFailure { report(it); return }
        // The session captured before queuing is passed on, so the finally in the suspend overload
        // can tell whether it is still current.
        exclusive { saveConfiguration(draft, attempt, baseline, defaults) }
    }

    internal suspend fun profileCommand(profile: String, value: String): JSONObject {
        val device = requireNotNull(state.value.device)
        device.requireProfile(profile)
        return send("profile", JSONObject().put("command", value))
    }

    /**
     * The save has 28 seconds; a timeout becomes an IllegalStateException because exclusive
     * rethrows cancellation exceptions instead of reporting them.
     */
    suspend fun saveConfiguration(draft: TxConfiguration, transactionSession: Long, baseline: TxConfiguration,
                                  defaults: Boolean) {
        val profile = draft.profile; val began = Ref.BooleanRef()
        try { withTimeout(28_000L) {
            saveConfigurationBody(profile, baseline, began, defaults, draft) }
        } catch (error: TimeoutCancellationException) {
            throw IllegalStateException(error.message, error)
        } finally {
            // When a transaction was begun and the session is unchanged, a CANCEL for the profile
            // is sent on any exit.
            if (began.element && transactionSession == session) cancelProfile(profile)
        }
    }

    /** Reads, begins, writes and commits the profile, then reads it back (see runConfigurationSave). */
    private suspend fun saveConfigurationBody(
        profile: String, baseline: TxConfiguration, began: Ref.BooleanRef, defaults: Boolean, draft: TxConfiguration,
    ) = runConfigurationSave(profile, baseline, began, this, defaults, draft, ::profileCommand)

    // Best-effort cancel of the open profile transaction; runs even if the caller was cancelled.
    internal suspend fun cancelProfile(profile: String) =
        withContext(NonCancellable) {
            // Failures of the cancel itself are ignored.
            runCatching { profileCommand(profile, "CANCEL $profile") }
            activeTransactionProfile = null
        }

    private fun exclusive(work: suspend () -> Unit) {
        // Ignored without a device or while another operation is busy; nothing is queued.
        if (state.value.device == null || state.value.busy) return
        pending = null
        val attempt = session
        state.value = state.value.copy(busy = true)
        operationJob = scope.launch {
            try {
                // Waits for the control loop to finish before the operation runs, so the two never
                // overlap.
                controlJob?.join()
                ensureActive()
                work()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (attempt == session) report(error)
            } finally {
                if (attempt == session) state.value = state.value.copy(busy = false)
            }
        }
    }

    /** BLE and LAN are independent owners of the same physical output channel. */
    internal fun matchesOwnChannel(fresh: TxState): Boolean =
        fresh.outputOwner == null ||
            fresh.outputOwner == if (local == null) "app_ble" else "app_http"

    // A remote error, or a third failure in a row, is reported; earlier local failures count as
    // temporary.
    private fun shouldReportControlError(error: Exception, failures: Int): Boolean =
        error is TxRemoteError || failures >= 3

    internal fun report(error: Throwable) {
        // Only the output_busy code drops ownership and sets outputBusy; any other error clears
        // outputBusy.
        val busy = (error as? TxRemoteError)?.code == "output_busy"
        state.value = state.value.copy(
            status = error.message ?: "发射器请求失败",
            ownsOutput = if (busy) false else state.value.ownsOutput,
            outputBusy = busy,
        )
    }

    fun disconnect() {
        stopping = false
        framesEnabled = false
        val leased = local
        // Ownership, jobs and the open transaction are read before the fields are cleared, for the
        // cleanup below.
        val ownedOutput = state.value.ownsOutput || outputRequestInFlight
        val disconnectedControl = controlJob
        val disconnectedOperation = operationJob
        outputRequestInFlight = false
        val pendingTransaction = activeTransactionProfile
        activeTransactionProfile = null
        // Bumped before the jobs are cancelled, so their finally blocks see a stale session and
        // leave the new state alone.
        session += 1
        controlGeneration += 1
        pending = null
        operationJob?.cancel()
        controlJob?.cancel()
        local?.cancel(); local = null
        ble.close()
        // Cleanup runs only for a local lease that held or was taking the output.
        if (leased != null && ownedOutput) {
            // The previous local connection is cleaned up on its own IO scope.
            val owner = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            cleanupJob = owner.launch {
                disconnectCleanup(
                    disconnectedControl,
                    disconnectedOperation,
                    pendingTransaction,
                    owner,
                    leased,
                )
            }
        }
        // A fresh state drops the device, the configuration and any music selection.
        state.value = TxSessionState(status = "已断开")
    }

    /**
     * After the scope is cancelled, nothing can be launched on it again.
     */
    fun close() { disconnect(); scope.cancel() }
}

// "frame" requests go out over the local API as "control".
private object TxLocalProtocol {
    /**
     * Every other op is passed through unchanged.
     */
    fun sendResult(api: TxLocalAPI, op: String, params: JSONObject): JSONObject =
        api.send(if (op == "frame") "control" else op, params)
}
