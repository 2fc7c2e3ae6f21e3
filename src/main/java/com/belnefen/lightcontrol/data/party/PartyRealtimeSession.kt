/*
 * Runs one live party-room session on Android. It opens an authenticated WebSocket to the room
 * channel and passes each socket callback through an ordered inbox into coroutine handlers on the
 * main dispatcher. Room states, manual history entries and fallback frames are turned into
 * colours, which a 50 ms render loop pushes through the output callback. A generation counter,
 * bumped by end() and by the listener-based open, is checked together with the identity of the
 * current socket, so stale events, replies, downloads and audio callbacks discard themselves.
 * Requests share one send mutex and are matched to replies by id in the pending map; for the owner
 * the session also syncs the program library, activates programs and keeps a MediaPlayer on server
 * time.
 */
package com.belnefen.lightcontrol.data.party

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.util.Base64
import com.belnefen.lightcontrol.network.ApiConfig
import com.belnefen.lightcontrol.network.ApiTransport
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import okio.ByteString
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * The output callback returns whether the colour was accepted, detail receives the room id with a
 * detail JSON object, and startOutput is a suspending hook that defaults to doing nothing.
 */
class PartyRealtimeSession(
    private val context: Context,
    output: (Int) -> Boolean,
    private val stopOutput: () -> Unit,
    private val detail: (String, JSONObject) -> Unit,
    private val api: ApiTransport,
    private val startOutput: suspend () -> Unit = {}
) {
    private val output = output
    // A read timeout of 0 disables OkHttp's read timeout, so an idle socket is not dropped by the
    // client; liveness is checked by the 10-second ping loop started on welcome.
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .build()
    internal val library = PartyProgramLibrary(context)
    private val mutable = MutableStateFlow(PartyRealtimeView())
    val view: StateFlow<PartyRealtimeView> = mutable.asStateFlow()
    private val mutableLightFeedback = MutableStateFlow<Int?>(null)
    val lightFeedback: StateFlow<Int?> = mutableLightFeedback.asStateFlow()
    // This is a var because a cancelled scope cannot launch again, so end() swaps in a fresh one.
    // The SupervisorJob keeps one failing child from cancelling its siblings, and Main.immediate
    // keeps all session state on the main thread.
    internal var scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    // The mutex serialises writes to the socket. The 32-request cap on pending is checked while it
    // is held.
    internal val sendMutex = Mutex()
    private var token = ""
    private var valid: () -> Boolean = { false }
    internal var socket: WebSocket? = null
    // Local wall-clock time of the last received message; render stops the show once this is five
    // minutes old and the socket is down.
    private var received = 0L
    // Server clock minus local clock, in ms; now() adds it. For example, a welcome with serverMs
    // 1_000_500 arriving at local 1_000_000 gives an offset of 500.
    private var offset = 0.0
    // The smallest ping round trip seen on the current connection. Only a ping with a shorter
    // round trip may replace the offset; open() resets it for each new socket.
    private var bestRtt = Double.POSITIVE_INFINITY
    // Bumped on every teardown. Coroutines and callbacks capture it and compare it later to tell
    // whether they still belong to the live session.
    private var generation = 0L
    private var inbox: PartyOrderedInbox<PartySocketEvent>? = null
    // Waiting request continuations, keyed by the random id sent as "q". receive resumes them, and
    // lost or end fail them.
    internal val pending = mutableMapOf<String, CancellableContinuation<PartyReply>>()
    private var program: PartyProgram? = null
    private var downloadJob: Job? = null
    private var libraryJob: Job? = null
    private var syncJob: Job? = null
    private var heartbeat: Job? = null
    // Server time from which the loaded program replaces the fallback frames; infinity means no
    // program is active.
    private var switchAt = Double.POSITIVE_INFINITY
    // The highest playback time rendered so far. It only grows through max, so a clock correction
    // cannot make the lights step backwards.
    private var rendered = -1.0
    private val history = mutableListOf<PartyRealtimeState>()
    private val frames = mutableListOf<PartyFallbackFrame>()
    // The seq of the newest manual history entry whose time has passed, kept monotonic like
    // rendered.
    private var manualSeq = -1
    private var fallbackAt = Double.NEGATIVE_INFINITY
    // Identifies the manual entry whose effect is running; when it changes, effectElapsed restarts
    // from zero.
    private var effectAnchor = ""
    private var effectElapsed = 0.0
    // The last colour the output accepted and the server time of that write; emit uses both to
    // skip identical writes while still resending once per second.
    private var lastRgb = -1
    private var lastOutput = 0.0
    // Counts consecutive reconnects for the backoff in lost; a successful welcome resets it.
    private var retry = 0
    // Set by failMusic so that synchronizeMusic stops retrying. A configuration change in accept
    // or an accepted owner resume clears it.
    internal var audioSuppressed = false
    private var player: MediaPlayer? = null
    private var focusRequest: AudioFocusRequest? = null
    internal val audioPreparation = PartyAudioPreparation<MediaPlayer>()
    private var foreground = true
    private var journal: PartyHostJournal? = null
    private var userId = ""
    // A failed journal upload leaves its part on disk for the next upload instead of ending the app.
    private val archiveScope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, _ -> })

    // Local wall clock shifted onto the server clock by the current offset.
    private fun now() = System.currentTimeMillis() + offset
    private fun update(block: PartyRealtimeView.() -> PartyRealtimeView) {
        mutable.value = mutable.value.block()
    }

    // When the room, role and token match and the socket is still live, this only restores the
    // view and restarts output. Otherwise it tears the old session down, starts the new room and
    // opens the socket.
    fun connect(
        roomId: String,
        owner: Boolean,
        token: String,
        userId: String,
        isCurrent: () -> Boolean
    ) {
        if (view.value.roomId == roomId && view.value.owner == owner &&
            this.token == token && valid() && socket != null
        ) {
            update { copy(minimized = false) }
            scope.launch { runCatching { startOutput() } }
            return
        }
        // end() must run before the new token and predicate are stored, because it resets token
        // and valid.
        end()
        this.token = token
        this.valid = isCurrent
        this.userId = userId
        // Journal parts left on disk from earlier sessions are uploaded in the background, using
        // the new credentials.
        archiveScope.launch {
            PartyHostJournal.upload(context, userId, token, api, isCurrent)
        }
        // The saved personal delay for this room is read under the same key that personalDelay
        // writes, and clamped to 0..300000 ms.
        val personal = context.getSharedPreferences("party_delay", Context.MODE_PRIVATE)
            .getInt(roomId, 0).coerceIn(0, 300_000)
        update { PartyRealtimeView(roomId = roomId, owner = owner, connection = "正在连接房间", personalDelay = personal) }
        scope.launch {
            try {
                startOutput()
            } catch (e: Exception) {
                if (isActive) {
                    update { copy(output = e.message ?: "设备输出尚未就绪") }
                }
            }
        }
        // Only the owner keeps a journal and reads the local program library.
        if (owner) {
            journal = PartyHostJournal(context, userId, roomId)
            refreshLibrary()
        }
        open()
        // The render loop runs every 50 ms and ends the session as soon as isCurrent reports
        // false. It lives in scope, so end() stops it too.
        scope.launch {
            while (isActive) {
                if (!valid()) {
                    end()
                    return@launch
                }
                if (foreground) render()
                delay(50)
            }
        }
    }

    // The generation is bumped first, so any coroutine or callback that resumes after this point
    // fails its currency check.
    fun end() {
        generation += 1
        scope.cancel()
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        inbox?.cancel()
        inbox = null
        socket?.cancel()
        socket = null
        // Iterates over a copy because the cancelled callers remove their own entries from
        // pending.
        pending.values.toList().forEach { it.cancel() }
        pending.clear()
        heartbeat = null
        libraryJob = null
        downloadJob = null
        syncJob = null
        val hadRoom = view.value.roomId.isNotBlank()
        // Output is stopped and the journal finished and uploaded only when a room was actually
        // joined.
        if (hadRoom) {
            stopOutput()
            journal?.finish()
            // Credentials are captured before they are reset below, so the upload still carries
            // them.
            val finalUserId = userId
            val finalToken = token
            val finalValid = valid
            archiveScope.launch {
                PartyHostJournal.upload(context, finalUserId, finalToken, api, finalValid)
            }
        }
        journal = null
        releaseAudio()
        program = null
        history.clear()
        frames.clear()
        rendered = -1.0
        manualSeq = -1
        fallbackAt = Double.NEGATIVE_INFINITY
        effectAnchor = ""
        effectElapsed = 0.0
        lastRgb = -1
        lastOutput = 0.0
        switchAt = Double.POSITIVE_INFINITY
        retry = 0
        received = 0
        mutableLightFeedback.value = null
        mutable.value = PartyRealtimeView()
        token = ""
        valid = { false }
    }

    fun minimize() = update { copy(minimized = true) }
    // Going to the background stops light output and music. An owner whose show is playing also
    // sends pause to the room. Returning to the foreground restarts output.
    fun foreground(value: Boolean) {
        foreground = value
        if (value && view.value.roomId.isNotBlank()) {
            scope.launch { runCatching { startOutput() } }
        }
        if (!value && view.value.roomId.isNotBlank()) {
            stopOutput()
            pauseMusic()
            if (view.value.owner && view.value.state?.status == "playing") {
                perform("pause")
            }
        }
    }
    // The value is clamped to 0..300000 ms and committed synchronously, and the view changes only
    // if the write succeeded.
    fun personalDelay(value: Int) {
        val adjusted = value.coerceIn(0, 300_000)
        val saved = context
            .getSharedPreferences("party_delay", Context.MODE_PRIVATE)
            .edit()
            .putInt(view.value.roomId, adjusted)
            .commit()
        if (!saved) {
            update { copy(output = "延时保存失败，请重试") }
            return
        }
        update { copy(personalDelay = adjusted) }
    }

    // Reconnect path. It does not bump the generation but captures the current one, so this
    // socket's events are dropped after end().
    private fun open() {
        if (!valid() || view.value.roomId.isBlank()) return
        val openGeneration = generation
        // A new connection measures its round trips afresh.
        bestRtt = Double.POSITIVE_INFINITY
        update {
            copy(
                connected = false,
                connection = if (retry == 0) "正在连接房间" else "连接中断，正在恢复"
            )
        }
        // URLEncoder uses form encoding, so a space becomes "+"; that "+" is turned into "%20" for
        // the path, e.g. "a b" → "a+b" → "a%20b".
        val id = URLEncoder.encode(view.value.roomId, "UTF-8").replace("+", "%20")
        val role = if (view.value.owner) "owner" else "audience"
        val url = "${ApiConfig.url("https://api.party-light.example/2/api/v1").replaceFirst("https://", "wss://")}/party/rooms/$id/channel?role=$role"
        val eventScope = scope
        // The inbox runs events one at a time in arrival order on the session scope, and any
        // previous inbox is cancelled.
        val next = PartyOrderedInbox<PartySocketEvent>(eventScope) { event -> onSocketEvent(event, openGeneration) }
        inbox?.cancel()
        inbox = next
        socket = client.newWebSocket(
            Request.Builder().url(url).header("Authorization", "Bearer $token").build(),
            object : WebSocketListener() {
                // OkHttp calls the listener on its own thread, so the listener only enqueues. The
                // arrival time is stamped here, so inbox delay does not skew the clock offset.
                override fun onMessage(webSocket: WebSocket, text: String) {
                    next.offer(PartySocketEvent.Message(webSocket, text, System.currentTimeMillis()))
                }

                // The server's close code (4003, 4009) arrives here; waiting for onClosed would miss
                // it whenever the peer drops the connection after its close frame.
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    next.offer(PartySocketEvent.Ended(webSocket, code, reason))
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    next.offer(PartySocketEvent.Ended(webSocket, code, reason))
                }

                // Failures carry code 0, which lost treats as a reason to reconnect.
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    next.offer(PartySocketEvent.Ended(webSocket, 0, t.message.orEmpty()))
                }
            }
        )
    }
    // True only for the live generation, the exact socket object and a still-valid session.
    private fun isOpenCurrent(captured: Long, ws: WebSocket): Boolean =
        captured == generation && socket === ws && valid()

    // Parsing runs off the main thread and gets the previous state as context. Currency is checked
    // again after the switch because a reconnect may happen meanwhile.
    private suspend fun onSocketEvent(
        event: PartySocketEvent,
        captured: Long
    ) {
        if (!isOpenCurrent(captured, event.socket)) return
        when (event) {
            is PartySocketEvent.Message -> {
                val previous = view.value.state
                try {
                    val parsed = withContext(Dispatchers.Default) {
                        PartyWireMessage.parse(event.text, previous)
                    }
                    if (isOpenCurrent(captured, event.socket)) {
                        receive(parsed, event.arrivedAt)
                    }
                } catch (e: CancellationException) {
                    // Rethrown so a cancelled inbox stops instead of being reported as a bad
                    // message.
                    throw e
                } catch (_: Exception) {
                    if (isOpenCurrent(captured, event.socket)) {
                        update { copy(connection = "收到无法识别的房间状态") }
                    }
                }
            }
            is PartySocketEvent.Ended -> lost(event.socket, event.code, event.reason)
        }
    }

    // A second Ended for the same socket, from onClosing and then onClosed, returns here because
    // socket no longer matches.
    internal fun lost(ws: WebSocket, code: Int, reason: String) {
        if (socket !== ws) return
        inbox?.cancel()
        inbox = null
        socket = null
        ws.cancel()
        heartbeat?.cancel()
        heartbeat = null
        syncJob?.cancel()
        syncJob = null
        downloadJob?.cancel()
        downloadJob = null
        // Every waiting request fails with the reconnect message instead of waiting for its
        // timeout.
        pending.values.toList().forEach {
            it.resumeWithException(IllegalStateException("房间连接尚未恢复，请稍后操作。"))
        }
        pending.clear()
        val message = when (code) {
            4003 -> "已离开房间或访问权限已失效"
            4009 -> "房主控制已在另一台设备打开"
            else -> "连接中断，正在恢复"
        }
        update { copy(connected = false, connection = message) }
        // Codes 4003 and 4009 end the show without reconnecting. Every other code reconnects with
        // a backoff of min(10, 2·retry) seconds: retry 1 waits 2 s, retry 3 waits 6 s, retry 5 or
        // more waits 10 s.
        if (code == 4003 || code == 4009) {
            stop()
            update { copy(state = null, minimized = false) }
            return
        }
        retry += 1
        scope.launch {
            delay(min(10, retry * 2) * 1000L)
            open()
        }
    }

    suspend fun command(type: String, fields: JSONObject = JSONObject()): JSONObject =
        exchange(type, fields).json

    // Sends one request and suspends until the reply with the same id arrives, the request fails
    // or the timeout fires.
    private suspend fun exchange(
        type: String,
        fields: JSONObject
    ): PartyReply {
        check(valid() && view.value.connected && socket != null) {
            "房间连接尚未恢复，请稍后操作。"
        }
        val captured = generation
        val channel = socket!!
        // Remembered so that a resume only re-enables audio if the run did not change while the
        // request was in flight.
        val expectedRun = view.value.state?.run
        val id = UUID.randomUUID().toString()
        // Only the owner's playback and colour commands are journaled, once when sent and once
        // when accepted.
        val entryType = when (type) {
            "color",
            "play",
            "pause",
            "resume",
            "stop",
            "delay" -> view.value.owner
            else -> false
        }
        sendMutex.lock()
        // The send step releases the mutex as soon as the request is written.
        var locked = true
        // Every suspension point is followed by a currency check, because a reconnect can happen
        // during any of them.
        val reply = try {
            check(isExchangeCurrent(captured, channel)) { "房间连接尚未恢复，请稍后操作。" }
            val message = withContext(Dispatchers.Default) {
                // Round-tripping through a string yields a new object, so adding "t" and "q" does
                // not modify the caller's fields.
                val payload = JSONObject(fields.toString()).put("t", type).put("q", id)
                payload to payload.toString()
            }
            check(isExchangeCurrent(captured, channel)) { "房间连接尚未恢复，请稍后操作。" }
            // At most 32 requests may wait at once; a 33rd fails at once.
            check(pending.size < 32) { "操作较多，请稍后再试。" }
            if (entryType) {
                recordJournal(message.first, result = "sent")
            }
            // Catalog, upload and download requests get 30 s and all others 8 s. A timeout
            // surfaces as TimeoutCancellationException, which the ping loop treats as a lost
            // connection.
            withTimeout(
                if (type in setOf("put", "file", "catalog")) {
                    30_000L
                } else {
                    8_000L
                }
            ) {
                try {
                    // The continuation is registered before sending, so even a very fast reply
                    // finds it. The mutex is released right after the write, so other requests can
                    // go out while this one waits.
                    suspendCancellableCoroutine<PartyReply> { continuation ->
                        pending[id] = continuation
                        val sent = channel.send(message.second)
                        locked = false
                        sendMutex.unlock()
                        // Throwing inside the block fails the call, and the finally below removes
                        // the entry.
                        check(sent) { "房间连接尚未恢复，请稍后操作。" }
                    }
                } finally {
                    // The entry is removed on every outcome, including timeout.
                    pending.remove(id)
                }
            }
        } finally {
            if (locked) sendMutex.unlock()
        }
        check(isExchangeCurrent(captured, channel)) { "房间连接尚未恢复，请稍后操作。" }
        if (entryType) {
            recordJournal(
                JSONObject().put("t", type).put("q", id),
                result = "accepted"
            )
        }
        // After an owner's accepted resume on an unchanged run, the old player is dropped and
        // suppression lifted, so synchronizeMusic builds a fresh player.
        if (type == "resume" && view.value.owner &&
            view.value.state?.run == expectedRun
        ) {
            audioSuppressed = false
            releaseAudio()
        }
        return reply
    }

    private fun isExchangeCurrent(
        captured: Long,
        channel: WebSocket
    ): Boolean =
        captured == generation && socket === channel &&
            valid() && view.value.connected

    // The journal may return a note, which is then shown in the view.
    private fun recordJournal(payload: JSONObject, result: String) {
        journal?.record(payload, result)?.let { note ->
            update { copy(journalMessage = note) }
        }
    }

    // Fire-and-forget wrapper: onResult gets null on success or an error message otherwise.
    fun perform(type: String, fields: JSONObject = JSONObject(), onResult: (String?) -> Unit = {}) {
        scope.launch {
            try {
                command(type, fields)
                onResult(null)
            } catch (e: Exception) {
                // Cancellation caused by tearing down the scope stays silent. A timeout is also a
                // CancellationException but arrives while the scope is active, so it is reported.
                if (e is CancellationException && !isActive) return@launch
                onResult(e.message ?: "操作未完成")
            }
        }
    }

    // Applies one parsed message to session state. Afterwards, any message with a "q" id completes
    // the matching request, either as a reply or, for type "error", as an exception.
    private fun receive(parsed: PartyWireMessage, arrivedAt: Long) {
        val message = parsed.json
        received = arrivedAt
        when (message.optString("t")) {
            "welcome" -> {
                // Only protocol version 1 is accepted. Otherwise the socket is dropped as a
                // terminal 4003, so no reconnect loop follows.
                if (message.optInt("v") != 1) {
                    socket?.let { lost(it, 4003, "") }
                    update { copy(connection = "当前房间需要更新 App") }
                    return
                }
                retry = 0
                // The first offset estimate ignores transit time; the ping loop refines it.
                offset = requireNotNull(parsed.serverMs) - received
                update { copy(connected = true, connection = "房间连接正常") }
                downloadJob?.cancel()
                downloadJob = null
                program = null
                switchAt = Double.POSITIVE_INFINITY
                message.optJSONObject("detail")?.let { detail(view.value.roomId, it) }
                accept(requireNotNull(parsed.state))
                parsed.history?.let { history.clear(); history += it }
                parsed.frames?.let {
                    // Frames are appended and only the newest 12100 are kept; for example, 12150
                    // frames lose their oldest 50.
                    frames += it
                    if (frames.size > 12100) {
                        frames.subList(0, frames.size - 12100).clear()
                    }
                }
                heartbeat?.cancel()
                val heartbeatGeneration = generation
                val heartbeatSocket = socket
                // The loop pings every 10 s. It estimates the offset as the server time minus the
                // midpoint of send and receive, e.g. sent 1000, received 1080, serverMs 5040 gives
                // an offset of 4000 and a round trip of 80.
                heartbeat = scope.launch {
                    while (isActive && view.value.connected) {
                        val sent = System.currentTimeMillis()
                        try {
                            val reply = exchange("ping", JSONObject().put("atMs", sent))
                            val received = reply.arrivedAt
                            if (reply.json.has("serverMs") && received - sent < bestRtt) {
                                bestRtt = (received - sent).toDouble()
                                offset = reply.json.getDouble("serverMs") - (sent + received) / 2.0
                            }
                        } catch (e: TimeoutCancellationException) {
                            // A timeout caused by the scope's own cancellation propagates.
                            // Otherwise an unanswered ping drops the connection if it is still the
                            // same one.
                            if (!isActive) throw e
                            if (heartbeatGeneration == generation &&
                                socket === heartbeatSocket && valid()
                            ) {
                                heartbeatSocket?.let { lost(it, 0, "") }
                            }
                            return@launch
                        } catch (e: CancellationException) {
                            throw e
                        } catch (_: Exception) {
                            if (isActive && heartbeatGeneration == generation &&
                                socket === heartbeatSocket && valid()
                            ) {
                                heartbeatSocket?.let { lost(it, 0, "") }
                            }
                            return@launch
                        }
                        delay(10_000)
                    }
                }
                // The owner's catalog sync starts only once the room is connected.
                synchronizeLibrary()
            }
            "state" -> accept(requireNotNull(parsed.state))
            "frame" -> parsed.frame?.let {
                frames += it
                // A single live frame removes just the oldest one once the cap of 12100 is passed.
                if (frames.size > 12100) frames.removeAt(0)
            }
            "members" -> message.optJSONObject("detail")?.let { detail(view.value.roomId, it) }
        }
        val id = message.optString("q")
        pending.remove(id)?.let {
            if (message.optString("t") == "error") {
                it.resumeWithException(IllegalStateException(errorMessage(message.optString("code"))))
            } else {
                it.resume(PartyReply(message, arrivedAt))
            }
        }
    }

    // Applies a room state and drops stale ones: within one epoch a lower seq is ignored.
    private fun accept(next: PartyRealtimeState) {
        val old = view.value.state
        if (old != null && old.epoch == next.epoch && next.seq < old.seq) return
        val sameRun = old?.run == next.run
        val sameConfiguration = sameRun && old?.epoch == next.epoch
        // A new run or epoch discards all timing, media and rendering progress from the old
        // configuration.
        if (!sameConfiguration) {
            downloadJob?.cancel()
            downloadJob = null
            program = null
            switchAt = Double.POSITIVE_INFINITY
            rendered = -1.0
            history.clear()
            frames.clear()
            manualSeq = -1
            fallbackAt = Double.NEGATIVE_INFINITY
            effectAnchor = ""
            effectElapsed = 0.0
            releaseAudio()
            audioSuppressed = false
        } else if (old != null && old.source == "program" && old.start != next.start) {
            val delta = next.start - old.start
            for (index in frames.indices) {
                frames[index] = frames[index].copy(at = frames[index].at + delta)
            }
            if (fallbackAt.isFinite()) fallbackAt += delta
        }
        update { copy(state = next) }
        if (next.status == "stopped") {
            stop()
            return
        }
        // Manual states feed the history, keeping at most 3100 entries without repeating the same
        // seq. Program states trigger download and a forced music sync.
        if (next.source == "manual") {
            if (history.lastOrNull()?.seq != next.seq) history += next
            if (history.size > 3100) history.removeAt(0)
        } else {
            prepareFile(next)
            synchronizeMusic(true)
        }
    }

    fun refreshLibrary() {
        // Runs only for the owner and never twice at once.
        if (!view.value.owner || libraryJob?.isActive == true) return
        update { copy(library = "正在准备节目") }
        libraryJob = scope.launch {
            try {
                val programs = withContext(Dispatchers.IO) {
                    library.refresh()
                }
                update {
                    copy(
                        programs = programs,
                        library = if (programs.isEmpty()) "还没有节目，请先在灯光唱片机中准备" else "等待房间连接后同步节目"
                    )
                }
                synchronizeLibrary()
            } catch (e: Exception) {
                if (isActive) update { copy(library = e.message ?: "节目无法读取") }
            }
        }
    }

    // Asks the server which local program ids it lacks and marks the rest as ready. Missing
    // programs are uploaded one by one, each added to ready when done, and finally the current
    // state's program is prepared.
    private fun synchronizeLibrary() {
        if (!view.value.owner || !view.value.connected || view.value.programs.isEmpty() ||
            syncJob?.isActive == true
        ) return
        val captured = generation
        val channel = socket
        syncJob = scope.launch {
            try {
                val programs = view.value.programs
                val response = command("catalog", JSONObject().put("ids", JSONArray(programs.map { it.id })))
                val missingIds = withContext(Dispatchers.Default) {
                    val missing = response.optJSONArray("missing") ?: JSONArray()
                    // Missing ids are intersected with the local ids, so ids the server reports
                    // that are not local are ignored.
                    val ids = (0 until missing.length()).map { missing.optString(it) }.toSet()
                    programs.map { it.id }.filter { it in ids }.toSet()
                }
                if (!isSyncCurrent(captured, channel)) return@launch
                update { copy(ready = programs.map { it.id }.toSet() - missingIds) }
                for (item in programs.filter { it.id in missingIds }) {
                    update { copy(library = "正在同步：${item.program.name}") }
                    val fields = withContext(Dispatchers.Default) {
                        item.uploadFields()
                    }
                    if (!isSyncCurrent(captured, channel)) return@launch
                    command("put", fields)
                    if (!isSyncCurrent(captured, channel)) return@launch
                    update { copy(ready = ready + item.id) }
                }
                update { copy(library = "节目已就绪") }
                view.value.state?.let(::prepareFile)
            } catch (e: Exception) {
                if (isActive) update { copy(library = e.message ?: "节目同步未完成") }
            }
        }
    }

    private fun isSyncCurrent(captured: Long, channel: WebSocket?): Boolean =
        generation == captured && socket === channel && valid() && view.value.connected

    // Finds the state's program locally, or else downloads it, then negotiates the switch time
    // with the server. program and switchAt are set only at the very end, so render keeps using
    // fallback frames until then.
    private fun prepareFile(target: PartyRealtimeState) {
        if (!target.hasProgram || program != null || downloadJob?.isActive == true) return
        // Pins the channel so a download that finishes after a reconnect is discarded.
        val activeSocket = socket ?: return
        val request = PartyProgramRequest(
            generation,
            activeSocket,
            view.value.roomId,
            target.epoch,
            target.run,
            target.programId
        )
        // Lookup order is the in-memory list, then the on-disk library, then a "file" download
        // from the room.
        downloadJob = scope.launch {
            var attempt = 0
            while (isActive && isPrepareCurrent(request)) {
                try {
                    val file = view.value.programs.firstOrNull { it.id == target.programId }?.program
                        ?: withContext(Dispatchers.IO) { library.load(target.programId) }
                        ?: run {
                            if (!isPrepareCurrent(request)) return@launch
                            update { copy(output = "正在准备节目，先跟随实时灯光") }
                            val reply = command("file", JSONObject().put("id", target.programId))
                            val bytes = withContext(Dispatchers.Default) {
                                Base64.decode(reply.getString("data"), Base64.DEFAULT)
                            }
                            if (!isPrepareCurrent(request)) return@launch
                            // Stays non-null if anything fails between staging and commit. The
                            // finally then discards the staged data under NonCancellable, so
                            // cleanup also runs during cancellation.
                            var staged: PartyCacheStage? = null
                            try {
                                withContext(Dispatchers.IO) {
                                    staged = library.stage(target, bytes)
                                }
                                ensureActive()
                                if (!isPrepareCurrent(request)) return@launch
                                val committed = requireNotNull(staged).commit()
                                staged = null
                                withContext(Dispatchers.IO) {
                                    library.refresh()
                                }
                                committed
                            } finally {
                                staged?.let {
                                    withContext(NonCancellable + Dispatchers.IO) {
                                        it.discard()
                                    }
                                }
                            }
                        }
                    if (!isPrepareCurrent(request)) return@launch
                    // "ready" returns the server's switch time, which must be finite; "activate"
                    // then confirms that same time back to the server.
                    val ready = command("ready", JSONObject().put("id", target.programId).put("run", target.run))
                    val boundary = ready.getDouble("switchAtMs")
                    require(boundary.isFinite())
                    if (!isPrepareCurrent(request)) return@launch
                    command("activate", JSONObject().put("run", target.run).put("switchAtMs", boundary))
                    if (!isPrepareCurrent(request)) return@launch
                    program = file
                    switchAt = boundary
                    return@launch
                } catch (_: Exception) {
                    // Failures retry with a backoff of min(15, 3·attempt) seconds, i.e. 3, 6, 9,
                    // 12 and then 15.
                    if (!isActive) return@launch
                    update { copy(output = "节目暂未下载完成，继续跟随实时灯光") }
                    attempt += 1
                    delay(min(15, attempt * 3) * 1000L)
                }
            }
        }
    }

    private fun isPrepareCurrent(request: PartyProgramRequest): Boolean =
        valid() && view.value.connected &&
            request.matches(generation, socket, view.value.roomId, view.value.state)

    // On the program that is already playing or paused, this toggles pause and resume. Any other
    // program must be ready on the server and have a local audio file before it is prepared and
    // played.
    suspend fun toggle(item: PartyLocalProgram) {
        val activeState = view.value.state
        if (activeState?.hasProgram == true && activeState.programId == item.id &&
            activeState.status in setOf("playing", "paused")
        ) {
            command(if (activeState.status == "playing") "pause" else "resume")
            return
        }
        check(item.id in view.value.ready && item.audio?.isFile == true) {
            "这个节目在本机没有可播放的音乐"
        }
        withContext(Dispatchers.IO) { library.prepare(item) }
        command("play", JSONObject().put("id", item.id))
    }

    // Keeps the owner's local music aligned with room time. It reuses the prepared player for this
    // room and run, or starts preparing a new one.
    internal fun synchronizeMusic(force: Boolean) {
        val target = view.value.state ?: return
        if (!view.value.owner || !target.hasProgram || !foreground || audioSuppressed) return
        val current = audioPreparation.current
        if (current != null && current.roomId == view.value.roomId && current.run == target.run) {
            if (!audioPreparation.ready) return
            val activePlayer = player ?: return
            try {
                if (target.status == "paused") {
                    pauseMusic()
                    return
                }
                // Example: start 100000, now 130000 and audioStart 2000 give elapsed 30000 and a
                // seek target of 32000. Outside the window from position to duration the music
                // pauses.
                val elapsed = now() - target.start
                if (elapsed < target.position || elapsed >= target.duration) {
                    pauseMusic()
                    return
                }
                val sourceMillis = view.value.programs.firstOrNull { it.id == target.programId }
                    ?.audioStart?.toDouble() ?: 0.0
                val seekTarget = (sourceMillis + elapsed).toLong()
                // The non-forced calls made by render only restart a stopped player, so a playing
                // one is not seeked again every 50 ms. The 100 ms tolerance avoids needless seeks.
                if (force || !activePlayer.isPlaying) {
                    if (abs(activePlayer.currentPosition - seekTarget) > 100L) {
                        activePlayer.seekTo(seekTarget, MediaPlayer.SEEK_CLOSEST)
                    }
                    if (!activePlayer.isPlaying) {
                        activePlayer.start()
                    }
                }
            } catch (_: Exception) {
                failMusic()
            }
            return
        }
        val local = view.value.programs.firstOrNull { it.id == target.programId } ?: return
        val file = local.audio ?: return
        releaseAudio()
        try {
            val next = MediaPlayer()
            player = next
            // The request ties this preparation to the room, the run and this player;
            // isMusicCurrent checks it again later.
            val request = audioPreparation.begin(
                view.value.roomId,
                target.run,
                next
            )
            val captured = generation
            val manager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val attributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
            // Player callbacks hop onto the session scope and check identity, so callbacks from a
            // replaced player do nothing.
            next.setOnPreparedListener { playerPrepared ->
                scope.launch {
                    if (playerPrepared === next && isMusicCurrent(captured, request)) {
                        audioPreparation.prepared(request)
                        synchronizeMusic(true)
                    }
                }
            }
            next.setOnErrorListener { failed, _, _ ->
                scope.launch {
                    if (failed === next && isMusicCurrent(captured, request)) {
                        failMusic()
                    }
                }
                // Returning true tells MediaPlayer the error was handled.
                true
            }
            // Any focus change other than a gain pauses the music.
            val focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attributes)
                .setOnAudioFocusChangeListener { change ->
                    if (change != AudioManager.AUDIOFOCUS_GAIN) {
                        scope.launch {
                            if (isMusicCurrent(captured, request)) {
                                pauseMusic()
                            }
                        }
                    }
                }
                .build()
            focusRequest = focus
            next.setAudioAttributes(attributes)
            next.setDataSource(file.path)
            // A refused focus request throws into the catch below and suppresses music.
            if (manager.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                error("无法取得音频播放权限")
            }
            if (isMusicCurrent(captured, request)) {
                next.prepareAsync()
            }
        } catch (_: Exception) {
            failMusic()
        }
    }

    internal fun synchronizeMusicIsCurrent(captured: Long, request: PartyAudioPreparation.Request<MediaPlayer>) =
        isMusicCurrent(captured, request)

    // True only for the same generation, an owner program state and a request still matching the
    // room, run and current player.
    private fun isMusicCurrent(
        captured: Long,
        request: PartyAudioPreparation.Request<MediaPlayer>
    ): Boolean =
        captured == generation && valid() && view.value.owner &&
            view.value.state?.hasProgram == true &&
            audioPreparation.matches(
                request,
                view.value.roomId,
                view.value.state?.run.orEmpty(),
                player
            )

    // Nothing is paused until preparation has reported ready.
    private fun pauseMusic() {
        if (!audioPreparation.ready) return
        try {
            player?.let { if (it.isPlaying) it.pause() }
        } catch (_: Exception) {
            failMusic()
        }
    }

    internal fun failMusic() {
        releaseAudio()
        audioSuppressed = true
        update { copy(output = "音乐无法播放，请检查本机音源") }
    }

    // Fields are cleared before releasing, so callbacks comparing against player no longer match.
    // Failures while releasing are ignored.
    internal fun releaseAudio() {
        val oldPlayer = player
        val oldFocus = focusRequest
        audioPreparation.release()
        player = null
        focusRequest = null
        runCatching { oldPlayer?.release() }
        oldFocus?.let {
            runCatching {
                (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
                    .abandonAudioFocusRequest(it)
            }
        }
    }

    // Called every 50 ms in the foreground. Program states use the loaded program once switchAt
    // has passed and fall back to received frames before that; manual states replay the history.
    private fun render() {
        val target = view.value.state ?: return
        if (target.status == "stopped") return
        // While disconnected, the show continues from buffered data for five minutes after the
        // last message and then stops.
        if (!view.value.connected && System.currentTimeMillis() - received >= 5 * 60_000L) {
            stop()
            return
        }
        val now = now()
        // The audience adds its personal delay, so a room delay of 200 and a personal delay of
        // 1500 make the audience run 1700 ms behind while the owner runs 200 ms behind.
        val delay = target.delay + if (view.value.owner) 0 else view.value.personalDelay
        if (target.source == "program") {
            synchronizeMusic(false)
            program?.takeIf { now >= switchAt }?.let { local ->
                val musicMs = if (target.status == "paused") {
                    target.position
                } else {
                    now - target.start
                }
                rendered = max(rendered, musicMs - delay)
                val event = local.cue(rendered)
                emit(event.color, level(event.effect, rendered - event.time, event.period))
                return
            }
            if (target.status == "paused") return
            val deadline = now - delay
            // fallbackAt only moves forward, and the frame at that exact time is drawn, so lights
            // never jump back to an earlier frame.
            frames.lastOrNull { it.at <= deadline }?.let {
                fallbackAt = max(fallbackAt, it.at)
            }
            frames.lastOrNull { it.at == fallbackAt }?.let {
                rendered = max(rendered, deadline - target.start)
                emit(it.color, level(it.effect, rendered - (it.at - target.start), it.period))
            }
        } else {
            val deadline = now - delay
            // Picks the newest entry whose time has passed; manualSeq only increases.
            history.lastOrNull { it.at <= deadline }?.let { manualSeq = max(manualSeq, it.seq) }
            history.lastOrNull { it.seq == manualSeq }?.let {
                // A change in any field of the entry restarts its effect timing.
                val anchor = "${it.run}|${it.at}|${it.color}|${it.effect}|${it.period}"
                if (anchor != effectAnchor) {
                    effectAnchor = anchor
                    effectElapsed = 0.0
                }
                effectElapsed = max(effectElapsed, deadline - it.at)
                emit(it.color, level(it.effect, effectElapsed, it.period))
            }
        }
    }

    // Scales each channel by level and rounds, e.g. 0xFF8000 at 0.5 gives 128, 64 and 0, i.e.
    // 0x804000. Feedback is always updated, but the output is called only on a colour change or
    // after more than 1000 ms.
    private fun emit(rgb: Int, level: Double) {
        fun scaled(shift: Int) =
            (((rgb shr shift) and 0xff) * level).roundToInt().coerceIn(0, 255)
        val red = scaled(16)
        val green = scaled(8)
        val blue = scaled(0)
        val result = red shl 16 or (green shl 8) or blue
        mutableLightFeedback.value = result
        val time = now()
        if (result != lastRgb || time - lastOutput > 1000) {
            val accepted = output(result)
            // Rejected colours leave lastRgb unchanged, so the next tick tries again.
            if (accepted) {
                lastRgb = result
                lastOutput = time
            }
            val message = if (accepted) "已下发到本机应援棒" else "请连接并选择应援棒"
            if (view.value.output != message) update { copy(output = message) }
        }
    }

    // Stops the show locally. stopOutput runs only when the last colour was not already black, and
    // feedback becomes 0.
    private fun stop() {
        releaseAudio()
        program = null
        switchAt = Double.POSITIVE_INFINITY
        rendered = -1.0
        history.clear()
        frames.clear()
        downloadJob?.cancel()
        downloadJob = null
        if (lastRgb != 0) stopOutput()
        lastRgb = 0
        mutableLightFeedback.value = 0
        update { copy(output = "灯光节目已停止") }
    }

    private fun errorMessage(code: String): String = when (code) {
        "not_room_owner" -> "当前设备没有房主控制权"
        "owner_taken_over" -> "房主控制已在另一台设备打开"
        "program_changed" -> "节目已经切换，请重新操作"
        "confirm_stop_program" -> "请先确认停止当前节目"
        "program_storage_full" -> "房间节目存储已满，请减少同步节目"
        else -> "房间操作未完成，请稍后重试"
    }

    /** 连接代次解释、实时帧交换与 owner 清理的专属层。 */
    private var meta: PartyRealtimeState? = null

    // Opens a channel through the given connect function under a freshly bumped generation.
    // Messages are only parsed to keep the latest state in meta, while endings go to lost.
    internal fun open(eventScope: CoroutineScope, connect: (WebSocketListener) -> WebSocket): WebSocket {
        val captured = ++generation

        // 只有仍属于本次连接代次的 socket 才被视为当前连接。
        fun current(ws: WebSocket): Boolean = captured == generation && ws === socket

        val ordered = PartyOrderedInbox<PartySocketEvent>(eventScope) { event ->
            if (!current(event.socket)) return@PartyOrderedInbox
            when (event) {
                is PartySocketEvent.Message -> {
                    val previous = meta
                    val parsed = withContext(Dispatchers.Default) {
                        PartyWireMessage.parse(event.text, previous)
                    }
                    parsed.state?.let { meta = it }
                }
                is PartySocketEvent.Ended -> lost(event.socket, event.code, event.reason)
            }
        }

        /** WebSocketListener 不跨越暂停点；只做封包和有界入箱，再由身份校验后的协程处理。 */
        val listener = object : WebSocketListener() {
            // Cancels the inbox at once, then reports the loss on the scope if the socket is still
            // current.
            fun abort(ws: WebSocket, code: Int, reason: String) {
                ordered.cancel()
                eventScope.launch { if (current(ws)) lost(ws, code, reason) }
            }

            // A rejected offer tears the socket down with code 0, which leads to a reconnect.
            fun enqueue(event: PartySocketEvent, bytes: Long = 0L) {
                if (!ordered.offer(event, bytes)) abort(event.socket, 0, "房间消息处理繁忙")
            }

            fun message(webSocket: WebSocket, text: String, arrival: Long) {
                // Text longer than MAX_MESSAGE_BYTES characters ends the connection as a terminal
                // 4003. Accepted text is weighted at two bytes per character for the inbox.
                if (text.length > MAX_MESSAGE_BYTES) {
                    abort(webSocket, 4003, "房间消息超出限制")
                    return
                }
                enqueue(PartySocketEvent.Message(webSocket, text, arrival), text.length * 2L)
            }

            override fun onMessage(webSocket: WebSocket, text: String) =
                message(webSocket, text, System.currentTimeMillis())

            // Binary frames are decoded as UTF-8 and go through the same checks as text.
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                val arrival = System.currentTimeMillis()
                message(webSocket, bytes.utf8(), arrival)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) =
                enqueue(PartySocketEvent.Ended(webSocket, code, reason))

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) =
                enqueue(PartySocketEvent.Ended(webSocket, code, reason))

            // HTTP 401 or 403 during the handshake is mapped to 4003, so lost stops instead of
            // reconnecting.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = enqueue(
                PartySocketEvent.Ended(
                    webSocket,
                    if (response?.code == 401 || response?.code == 403) 4003 else 0,
                    "",
                ),
            )
        }

        val ws = connect(listener)
        socket = ws
        return ws
    }

    // Variant that sends a pre-encoded request on a given channel. The mutex is released inside
    // the block on every branch, and locked covers cancellation between lock and block.
    internal suspend fun exchange(channel: WebSocket, type: String, id: String, fields: JSONObject): PartyReply {
        // 发送锁可能已在续体内释放；locked 记录外层是否仍需解锁。
        var locked = false
        try {
            val reply = run {
                val encoded = withContext(Dispatchers.Default) { PartyWireMessage.encode(type, id, fields) }
                sendMutex.lock()
                locked = true
                withPartyWsTimeout {
                    suspendCancellableCoroutine<PartyReply> { continuation ->
                        if (!continuation.isActive) {
                            locked = false
                            sendMutex.unlock()
                        } else {
                            pending[id] = continuation
                            // A cancelled or timed-out request removes its own entry on the
                            // session scope.
                            continuation.invokeOnCancellation { scope.launch { pending.remove(id) } }
                            try {
                                if (!channel.send(encoded.second)) throw IllegalStateException("房间连接尚未恢复")
                            } catch (e: Exception) {
                                pending.remove(id)
                                continuation.resumeWithException(e)
                            } finally {
                                locked = false
                                sendMutex.unlock()
                            }
                        }
                    }
                }
            }
            return reply
        } finally {
            if (locked) sendMutex.unlock()
        }
    }

    /** 只有当前 socket 才有资格因作品不可用而退出共享房间。 */
    internal fun prepareFile(target: PartyRealtimeState, ws: WebSocket, captured: Long) {
        // Loads the cached program off the main thread. If it is absent and the socket is still
        // current, the connection is dropped with code 0.
        scope.launch {
            val loaded = withContext(Dispatchers.IO) { library.cached(target.programId) }
            if (loaded == null) {
                if (captured == generation && ws === socket) lost(ws, 0, "导入作品不可用")
                return@launch
            }
            program = loaded
        }
    }

    companion object {
        internal fun synchronizeMusicIsCurrent(
            captured: Long,
            session: PartyRealtimeSession,
            request: PartyAudioPreparation.Request<MediaPlayer>,
        ) = session.synchronizeMusicIsCurrent(captured, request)

        /**
         * 3 × 1024 × 1024, compared against the text length in characters.
         */
        private const val MAX_MESSAGE_BYTES = 3145728

        /**
         * Cycle is at least 100 ms and phase lies in [0, 1). Effect 1 is on for the first half of
         * each cycle, effect 2 is a cosine fade from 1 to 0 and back, and any other effect stays
         * at full level. For example, period 1000 and elapsed 250 give phase .25, so effect 2
         * yields 0.5 and effect 1 yields 1.0.
         */
        private fun level(effect: Int, elapsed: Double, period: Int): Double {
            val cycle = max(100, period).toDouble()
            val phase = (max(0.0, elapsed) % cycle) / cycle
            return when (effect) {
                1 -> if (phase < .5) 1.0 else 0.0
                2 -> (1 + cos(phase * 2 * PI)) / 2
                else -> 1.0
            }
        }
    }
}
