/*
 * Tracks connected devices for the signed-in account and reports two kinds of events to the
 * account repository: a daily ready report and elapsed usage time, each answered with points
 * handed to the growth store. `ready` remembers a device and, while in the foreground, starts a
 * usage timer that `flush` turns into whole-second reports. State is kept on the Main dispatcher
 * scope, while network calls run on IO inside `store.mutate`. Each response is accepted only if
 * the account session captured when the work started is still current.
 */
package com.belnefen.lightcontrol.data.account

import android.os.SystemClock
import com.belnefen.lightcontrol.auth.AccountSessionAction
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.network.ApiResult
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class DeviceGrowthTracker(
    private val auth: DefaultAuthRepository,
    private val repository: AccountRepository,
    private val store: GrowthStore,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Devices seen and not yet disconnected, keyed by id; replayed through `ready` on return to
     * foreground and on account change.
     */
    private val ready = mutableMapOf<String, GrowthReadyDevice>()
    private val active = mutableMapOf<String, Usage>()
    private val reported = mutableSetOf<String>()
    private var foreground = true
    /**
     * User id that `active` and `reported` belong to; a different session user clears both.
     */
    private var owner = ""

    init {
        // Report accumulated usage of active devices once a minute without ending their sessions.
        scope.launch {
            while (isActive) {
                delay(60_000)
                active.keys.toList().forEach { flush(it, false) }
            }
        }
    }

    fun ready(device: GrowthReadyDevice) {
        ready[device.id] = device
        // Without an account action the device is only remembered, with no report or timer.
        val action = auth.beginAccountAction() ?: return
        // `changedAccount` replays `ready` for this device too, since it was stored above;
        // afterwards this outer call finds the key already in `reported` and the id already in
        // `active`, so nothing is sent twice.
        if (owner != action.session.userId) changedAccount()
        val day = LocalDate.now().toString()
        // A device is reported as ready at most once per user and day; a failed report may be retried.
        val key = "${action.session.userId}|${device.id}|$day"
        if (reported.add(key)) scope.launch {
            store.mutate {
                if (!auth.isSameAccountSession(action)) return@mutate
                val result = withContext(Dispatchers.IO) {
                    repository.deviceReady(device.id, device.name, device.model, device.serial, device.rssi, action.token)
                }
                if (auth.isSameAccountSession(action) && result is ApiResult.Success) {
                    val points = JSONObject(result.value).getJSONObject("data").getJSONObject("points")
                    store.accept(action.session.userId.orEmpty(), points)
                }
                if (result is ApiResult.Failure) reported.remove(key)
            }
        }
        // The wall-clock start goes into the report, while the monotonic `last` measures elapsed
        // seconds.
        if (foreground && device.id !in active) active[device.id] = Usage(device, action, Instant.now(), SystemClock.elapsedRealtime())
    }

    fun disconnected(id: String) { flush(id, true); ready.remove(id) }

    fun foreground(value: Boolean) {
        if (foreground == value) return
        foreground = value
        // Backgrounding ends every timer; foregrounding restarts timers through `ready`, and
        // `reported` keeps the same day's ready report from repeating.
        if (!value) active.keys.toList().forEach { flush(it, true) } else ready.values.toList().forEach(::ready)
    }

    fun changedAccount() {
        active.clear()
        reported.clear()
        owner = auth.beginAccountAction()?.session?.userId.orEmpty()
        if (owner.isNotBlank()) ready.values.toList().forEach(::ready)
    }

    private fun flush(id: String, stop: Boolean) {
        val usage = active[id] ?: return
        if (stop) active.remove(id)
        val end = Instant.now()
        val now = SystemClock.elapsedRealtime()
        // For example, 2500 ms since `last` gives 2 seconds, so `last` advances 2000 ms and 500 ms
        // carry over.
        val seconds = ((now - usage.last) / 1000).toInt().coerceAtLeast(0)
        // A timer removed by `stop` is dropped here without a report if the session has changed.
        if (seconds == 0 || !auth.isSameAccountSession(usage.action)) return
        // Advance by whole seconds only so the remainder is counted in the next flush.
        usage.last += seconds * 1000L
        scope.launch {
            store.mutate {
                if (!auth.isSameAccountSession(usage.action)) return@mutate
                val result = withContext(Dispatchers.IO) {
                    usage.device.let {
                        // `start` stays fixed while `end` moves, so each report spans the whole
                        // session but counts only the seconds since the previous flush.
                        repository.deviceUsage(it.id, it.name, it.model, it.serial, it.rssi, seconds, usage.start.toString(), end.toString(), usage.action.token)
                    }
                }
                if (auth.isSameAccountSession(usage.action) && result is ApiResult.Success) {
                    val points = JSONObject(result.value).getJSONObject("data").getJSONObject("points")
                    store.accept(usage.action.session.userId.orEmpty(), points)
                }
            }
        }
    }

    fun close() {
        active.keys.toList().forEach { flush(it, true) }
        ready.clear()
        // Give pending reports time to finish before cancelling the scope.
        scope.launch { delay(30_000); scope.cancel() }
    }

    private data class Usage(val device: GrowthReadyDevice, val action: AccountSessionAction, val start: Instant, var last: Long)
}
