/*
 * Keeps a per-account creative-feature lease current while the screen is started, and answers
 * whether a feature is allowed. The composable passes lifecycle start and stop to foreground,
 * resyncs the session on each composition, and calls tick every second, launching refresh when
 * tick reports one is due. refresh holds a mutex, fetches or unlocks access over the network, and
 * stores the parsed snapshot only if the session and generation it started with still hold. Every
 * lease change bumps a Compose state counter so that callers of allows recompose.
 */
package com.belnefen.lightcontrol.access

import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.belnefen.lightcontrol.auth.AuthSessionStore
import com.belnefen.lightcontrol.auth.AuthTokenStore
import com.belnefen.lightcontrol.network.ApiConfig
import com.belnefen.lightcontrol.network.ApiResult
import com.belnefen.lightcontrol.network.ApiTransport
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Interval of the polling loop only; tick separately limits network refreshes to REFRESH_MS.
 */
private const val CREATIVE_FEATURE_REFRESH_MILLIS = 1_000L

@Composable
fun CreativeFeatureLifecycle(
    access: CreativeFeatureAccess
) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Runs after every successful composition, so a login, logout or token change is picked up
    // without waiting for the next poll.
    SideEffect { access.synchronizeSession() }
    DisposableEffect(lifecycle, access) {
        access.foreground(
            lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        )
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) access.foreground(true)
            if (event == Lifecycle.Event.ON_STOP) access.foreground(false)
        }
        lifecycle.addObserver(observer)
        // Leaving composition counts as background, which clears the lease if access was active.
        onDispose {
            lifecycle.removeObserver(observer)
            access.foreground(false)
        }
    }
    LaunchedEffect(access) {
        // Poll once per interval; refresh failures are ignored and retried on a later tick.
        while (isActive) {
            // tick stamps lastRefresh and skips while the mutex is held, so a slow request is not
            // started twice. Launching a child keeps the one-second cadence, so lease expiry is
            // still checked during a request.
            if (access.tick()) launch {
                try { access.refresh() } catch (_: Exception) {}
            }
            delay(CREATIVE_FEATURE_REFRESH_MILLIS)
        }
    }
}


class CreativeFeatureAccess(
    private val api: ApiTransport,
    private val sessions: AuthSessionStore,
    private val tokens: AuthTokenStore,
) {
    private val lease = CreativeFeatureLease()
    /**
     * Serializes refresh and unlock; tick also reads its lock state.
     */
    private val mutex = Mutex()

    private var active = false
    /**
     * "userId|token" for a signed-in non-guest account with a token, otherwise empty.
     */
    var owner by mutableStateOf("")
        private set
    /**
     * Bumped on every session or foreground change; refresh compares it after the network call to
     * drop stale responses.
     */
    private var generation = 0
    /**
     * Long.MIN_VALUE means never refreshed, so the next tick is due at once.
     */
    private var lastRefresh = Long.MIN_VALUE
    /**
     * Its value is irrelevant; writing it invalidates readers of allows.
     */
    private var change by mutableIntStateOf(0)

    private fun currentOwner(): String {
        val session = sessions.snapshot()
        val token = tokens.currentToken().orEmpty()
        return if (session.isLoggedIn && !session.isGuest && !session.userId.isNullOrBlank() && token.isNotEmpty()) {
            "${session.userId}|$token"
        } else {
            ""
        }
    }

    val loggedIn: Boolean
        get() = currentOwner().isNotEmpty()

    fun allows(feature: CreativeFeature): Boolean {
        // Read so that observers recompose when the lease changes.
        change
        return active && lease.allows(feature, currentOwner(), SystemClock.elapsedRealtime())
    }

    /**
     * A new user or token discards the lease and forces an immediate refresh; an unchanged owner
     * returns early, so calling this on every tick and composition does nothing.
     */
    fun synchronizeSession() {
        val nextOwner = currentOwner()
        if (owner == nextOwner) return
        owner = nextOwner
        generation++
        lease.clear()
        lastRefresh = Long.MIN_VALUE
        change++
    }

    /**
     * Leaving foreground clears the lease, so allows stays false after returning until a fresh
     * response arrives.
     */
    fun foreground(value: Boolean) {
        if (active != value) {
            active = value
            generation++
            lease.clear()
            lastRefresh = Long.MIN_VALUE
            change++
        }
        synchronizeSession()
    }

    fun tick(): Boolean {
        synchronizeSession()
        val now = SystemClock.elapsedRealtime()
        // Expires the lease locally at its deadline, even if the next network refresh is far off.
        if (lease.snapshot != null && now >= lease.deadlineMs) {
            lease.clear()
            change++
        }
        // The MIN_VALUE test must come first: for now = 5_000, now - Long.MIN_VALUE overflows to a
        // negative number and would never reach REFRESH_MS.
        val due = lastRefresh == Long.MIN_VALUE || now - lastRefresh >= REFRESH_MS
        if (active && loggedIn && due && !mutex.isLocked) {
            lastRefresh = now
            return true
        }
        return false
    }

    /**
     * A null passcode reads current access; otherwise the passcode goes to the unlock endpoint.
     * Every failure throws.
     */
    suspend fun refresh(passcode: String? = null): Int {
        mutex.withLock {
            synchronizeSession()
            check(active && loggedIn) { "请先登录账号，再开启创作工具。" }
            val callerOwner = owner
            val callerGeneration = generation
            val token = tokens.currentToken()!!
            val userId = sessions.snapshot().userId!!

            val now = SystemClock.elapsedRealtime()
            // Stamped before the request, so an unlock also restarts the 30-second poll timer; the
            // same time is passed to the lease.
            lastRefresh = now
            val response = withContext(Dispatchers.IO) {
                if (passcode == null) {
                    api.getForSession(ApiConfig.business("/feature-access"), token)
                } else {
                    api.postForSession(
                        ApiConfig.business("/feature-access/unlock"),
                        JSONObject().put("passcode", passcode).toString(),
                        token,
                    )
                }
            }
            ensureActiveContext()
            // A session switch or foreground change during the request makes the response stale;
            // it is dropped as a cancellation, which unlock and the poll loop both swallow.
            if (generation != callerGeneration || callerOwner != currentOwner()) throw CancellationException()

            val success = when (response) {
                is ApiResult.Success -> response
                is ApiResult.Failure -> {
                    // Only session-invalidating errors clear the lease; network and other failures
                    // leave an unexpired lease in effect.
                    if (response.error.invalidatesSession) {
                        lease.clear()
                        change++
                    }
                    throw IllegalStateException(
                        if (response.error.code == "network_error") {
                            "暂时无法验证功能权限，请联网后重试。"
                        } else {
                            response.error.message.take(180)
                        },
                    )
                }
            }
            val snapshot = try {
                CreativeFeatureSnapshot.parse(success.value, userId).also {
                    // Rejects a snapshot older than the held one, e.g. revision 3 when 5 is
                    // stored; with no lease any revision of at least 0 passes. Either failure
                    // clears the lease.
                    require(it.revision >= (lease.snapshot?.revision ?: 0L))
                }
            } catch (e: Exception) {
                lease.clear()
                change++
                throw IllegalStateException("功能权限响应无效，请稍后重试。")
            }
            lease.accept(snapshot, callerOwner, now)
            // Post-increment: returns the counter before this bump while still notifying
            // observers.
            return change++
        }
    }

    /**
     * Sends the creative-feature passcode for the signed-in account; the server's refusal, or any
     * other failure, reaches onError, and onFinished runs in every case.
     */
    suspend fun unlock(password: String, onError: (String) -> Unit, onFinished: () -> Unit) {
        try {
            refresh(password)
        } catch (e: CancellationException) {
            // Dropped for a newer session or cancelled: nothing to report.
        } catch (e: Exception) {
            onError(e.message ?: "功能密码验证失败，请稍后重试。")
        } finally {
            onFinished()
        }
    }

    private suspend fun ensureActiveContext() {
        coroutineContext.ensureActive()
    }

    /**
     * Minimum gap between network refreshes started by tick.
     */
    private companion object { const val REFRESH_MS = 30_000L }
}
