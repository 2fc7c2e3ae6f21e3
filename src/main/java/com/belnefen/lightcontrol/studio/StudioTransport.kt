/*
 * Plays a studio program's audio with MediaPlayer and keeps a rendered light frame in step with
 * the playback position, optionally streaming that frame to a device. Starting playback runs an
 * async prepare, then a seek to the current position, then startPrepared, which may first start
 * device output and must get audio focus before the player starts. The caller's periodic tick
 * reads the player position, re-renders the frame and handles audition end, loop range and
 * completion, then sends frames at a limited rate. Only one seek runs at a time, and later targets
 * are queued. pause, stop and release clean up more and more state, and fail runs release and
 * records an error.
 */
package com.belnefen.lightcontrol.studio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * The owner supplies the callbacks: send returning false is treated as lost sync, and startOutput
 * may suspend until the device is ready.
 */
class StudioTransport(
    context: Context,
    private val store: StudioStore,
    private val ready: () -> Boolean,
    private val send: (StudioFrame) -> Boolean,
    private val cancelFrames: () -> Unit,
    private val stopOutput: () -> Unit,
    private val scope: CoroutineScope,
    private val startOutput: suspend () -> Unit
) {
    private val audioManager = context.getSystemService(AudioManager::class.java)!!
    private var player: MediaPlayer? = null
    /**
     * Set only by the current player's prepared callback; player seeks and pauses are skipped
     * until then.
     */
    private var prepared = false
    var preparing by mutableStateOf(false)
        private set
    /**
     * A pending request to start once prepare and seek finish. pause clears it, and startPrepared
     * rechecks it so a pause during startOutput stops the start.
     */
    private var playAfterPrepare = false
    private var seeking = false
    /**
     * Only the latest target asked for during an in-flight seek is kept.
     */
    private var seekAfter: Int? = null
    /**
     * Reset to 0 on start, so the first tick after playback begins sends right away.
     */
    private var lastSend = 0L
    /**
     * Set after the first successful send and used to decide whether stopOutput must be called.
     */
    private var deviceStarted by mutableStateOf(false)
    private var followJob: Job? = null
    /**
     * True while the follow coroutine awaits startOutput; tick sends nothing meanwhile.
     */
    private var startingOutput = false
    private var startJob: Job? = null
    private var auditionReturn: Int? = null
    private var auditionEnd: Int? = null // 试听段尾；为 null 时播到片尾

    var program by mutableStateOf<StudioProgram?>(null)
        private set
    var playing by mutableStateOf(false)
        private set
    var position by mutableIntStateOf(0)
        private set
    /**
     * Increments on every seek, even to the same position, so observers can tell a jump from
     * normal progress.
     */
    var seekRevision by mutableIntStateOf(0)
        private set
    var frame by mutableStateOf(StudioFrame.off)
        private set
    var error by mutableStateOf<String?>(null)
    var followsMusic by mutableStateOf(true)
        private set
    var auditioning by mutableStateOf(false)
        private set
    var loopRange: StudioRange? = null
    var onEnd: () -> Unit = {}
    val outputActive: Boolean get() = deviceStarted && playing && followsMusic && ready()
    val hasAudio: Boolean get() = program?.let(store::audio) != null
    /**
     * Negative focus changes are losses, transient or not, and each one pauses playback.
     */
    private val focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
        .setOnAudioFocusChangeListener { change -> if (change < 0) pause() }
        .build()

    /**
     * Releasing first makes the next play prepare a fresh player for the new program.
     */
    fun open(p: StudioProgram) { release(); program = p; position = 0; loopRange = null; updateFrame() }
    fun clear() { release(); program = null; position = 0; loopRange = null; frame = StudioFrame.off }
    /**
     * Without a pause, the prepared player keeps its source and offsets, so those fields and the
     * clips must not change.
     */
    fun update(p: StudioProgram, pausePlayback: Boolean = true) {
        val old = requireNotNull(program)
        require(p.id == old.id)
        if (pausePlayback) pause()
        else require(
            p.audioFilename == old.audioFilename &&
                p.sourceStartMs == old.sourceStartMs &&
                p.durationMs == old.durationMs &&
                p.clips == old.clips
        )
        // A shorter program clamps the position, e.g. 5000 ms becomes 4000 ms when the duration is
        // 4000 ms.
        program = p; position = position.coerceAtMost(p.durationMs); updateFrame()
    }

    /**
     * Cancels any earlier start attempt before applying the new setting, so only the latest call
     * can change startingOutput.
     */
    fun follow(value: Boolean) {
        followJob?.cancel(); followJob = null
        startingOutput = false
        if (!value) {
            cancelFrames()
            if (deviceStarted) stopOutput()
            deviceStarted = false
        }
        followsMusic = value
        if (value && playing && !auditioning) {
            startingOutput = true
            // A lazy start ensures followJob is assigned before the body runs, so the check in
            // finally matches this job and a superseded job cannot clear a newer job's flag.
            followJob = scope.launch(start = CoroutineStart.LAZY) {
                try {
                    startOutput()
                    ensureActive()
                } catch (exception: CancellationException) {
                    throw exception
                } catch (exception: Exception) {
                    followsMusic = false
                    error = exception.message ?: "无法开始灯光同步"
                } finally {
                    if (followJob == coroutineContext[Job]) startingOutput = false
                }
            }
            followJob?.start()
        }
    }

    /**
     * A pending prepare counts as playing, so a second toggle cancels the start.
     */
    fun toggle() = if (playing || preparing || playAfterPrepare) pause() else play()

    /** 试听一段：到段尾后暂停并回到试听前的位置。 */
    fun audition(range: StudioRange) {
        val current = program ?: return
        // Out-of-range or empty ranges are ignored without an error.
        if (range.startMs < 0 || range.endMs > current.durationMs || range.endMs <= range.startMs) return
        // pause ends any earlier audition and seeks back first, so the return position recorded
        // below is the pre-audition one.
        pause()
        if (!hasAudio) { error = "本机音源已丢失，请重新关联音乐或录屏。"; return }
        auditionReturn = position
        auditionEnd = range.endMs
        auditioning = true
        seek(range.startMs)
        play()
    }

    fun play() {
        val current = program ?: return
        error = null
        // Playing from the end restarts at 0.
        if (position >= current.durationMs) position = 0
        val audio = store.audio(current) ?: run {
            error = "本机音源已丢失，请重新关联音乐或录屏。"
            return
        }
        // 已就绪：先定位到当前位置，定位完成后再开始播放。
        if (prepared) { playAfterPrepare = true; seek(position); return }
        if (preparing) { playAfterPrepare = true; return }
        val newPlayer = MediaPlayer()
        player = newPlayer
        preparing = true
        playAfterPrepare = true
        try {
            newPlayer.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
            newPlayer.setDataSource(audio.path)
            newPlayer.setOnPreparedListener {
                // Callbacks from a player that was released or replaced are ignored.
                if (player !== it) return@setOnPreparedListener
                preparing = false
                prepared = true
                seek(position)
            }
            newPlayer.setOnSeekCompleteListener {
                if (player !== it) return@setOnSeekCompleteListener
                seeking = false
                val queued = seekAfter
                seekAfter = null
                // A queued seek runs before playback starts, so the start happens only after the
                // last seek lands.
                if (queued != null) seek(queued)
                else if (playAfterPrepare) startPrepared()
            }
            newPlayer.setOnCompletionListener {
                if (player === it && playing && !seeking) complete()
            }
            newPlayer.setOnErrorListener { failedPlayer, _, _ ->
                if (player === failedPlayer) fail("无法播放这份音源，请重新关联音乐。")
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                true
            }
            newPlayer.prepareAsync()
        } catch (_: Exception) {
            fail("无法读取这份音源，请重新关联音乐。")
        }
    }

    /**
     * When following, the audio starts only after startOutput returns. After that suspension it
     * checks again that the same player is current and start is still wanted.
     */
    private fun startPrepared() {
        startJob?.cancel()
        val current = player
        startJob = scope.launch {
            try {
                if (followsMusic && !auditioning) startOutput()
                ensureActive()
                if (current == null || current !== player || !playAfterPrepare) return@launch
                if (audioManager.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    error = "其他应用正在使用音频，请稍后播放。"
                    pause()
                    return@launch
                }
                current.start()
                playing = true
                playAfterPrepare = false
                lastSend = 0
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                fail(exception.message ?: "音源播放失败，请重试。")
            }
        }
    }

    fun seek(ms: Int) {
        val current = program ?: return
        // Clamped, e.g. -50 becomes 0. The position is updated even before preparing, and play
        // later seeks the player there.
        position = ms.coerceIn(0, current.durationMs)
        seekRevision++
        updateFrame(); cancelFrames()
        if (!prepared) return
        if (seeking) {
            seekAfter = position
            return
        }
        seeking = true
        // Program time is an offset into the source: position 1000 with sourceStartMs 30000 seeks
        // to 31000.
        runCatching { player?.seekTo(position.toLong() + current.sourceStartMs, MediaPlayer.SEEK_CLOSEST) }.onFailure {
            seeking = false
            fail("无法跳转到该位置。")
        }
    }

    fun tick() {
        val current = program ?: return
        // During a seek the player position may be stale, so the tick is skipped.
        if (!playing || seeking) return
        val sourcePosition = runCatching { player?.currentPosition ?: return }
            .getOrElse { fail("音源播放中断。"); return }
        // Reverse mapping: a source position of 31500 with a start of 30000 gives 1500, clamped to
        // the program.
        position = (sourcePosition - current.sourceStartMs).coerceIn(0, current.durationMs)
        updateFrame()
        if (auditioning) {
            if (position >= (auditionEnd ?: current.durationMs)) pause()
            return
        }
        // The loop wraps before the end-of-program check, so a loop ending at the duration repeats
        // instead of completing.
        loopRange?.let { if (position >= it.endMs && repeatLoop()) return }
        if (position >= current.durationMs) { complete(); return }
        val now = SystemClock.elapsedRealtime()
        if (startingOutput) return
        // At most one frame is sent every 120 ms.
        if (followsMusic && ready() && now - lastSend >= 120L) {
            lastSend = now
            if (send(frame)) deviceStarted = true
            else { follow(false); error = "设备灯光同步已中断，请检查连接后重新开启跟随。" }
        } else if (deviceStarted && !ready()) {
            follow(false)
            error = "设备已断开，灯光跟随已停止。"
        }
    }

    /**
     * Returns true only when it jumped back to the loop start. The player is started again because
     * completion may already have stopped it.
     */
    private fun repeatLoop(): Boolean {
        val current = program ?: return false
        val range = loopRange ?: return false
        if (range.startMs < 0 || range.endMs > current.durationMs || range.endMs <= range.startMs) return false
        val activePlayer = player ?: return false
        seek(range.startMs)
        if (player === activePlayer && prepared) runCatching { activePlayer.start() }.onFailure { fail("循环播放失败，请重试。") }
        return true
    }

    private fun complete() {
        // Ending an audition pauses, and pause returns to the pre-audition position.
        if (auditioning) { pause(); return }
        if (repeatLoop()) return
        position = program?.durationMs ?: 0
        pause()
        onEnd()
    }

    fun pause() {
        startJob?.cancel(); startJob = null
        followJob?.cancel(); followJob = null; startingOutput = false
        playAfterPrepare = false
        // Player errors during pause are ignored, so the cleanup below still runs.
        runCatching { if (prepared) player?.pause() }
        playing = false
        cancelFrames()
        audioManager.abandonAudioFocusRequest(focus)
        if (auditioning) {
            val back = auditionReturn
            auditioning = false; auditionReturn = null; auditionEnd = null
            if (back != null) seek(back)
        }
    }

    /**
     * Unlike pause, also stops the device output if any frame was delivered.
     */
    fun stop() {
        pause()
        if (deviceStarted) stopOutput()
        deviceStarted = false
    }

    /**
     * The next play builds and prepares a new player.
     */
    fun release() {
        stop()
        player?.release()
        player = null
        prepared = false
        preparing = false
        seeking = false
        seekAfter = null
    }

    private fun updateFrame() {
        frame = program?.let { StudioFrameRenderer.frame(it, position) } ?: StudioFrame.off
    }

    /**
     * The error is set after release, because release runs pause but does not clear error.
     */
    private fun fail(message: String) { release(); error = message }
}
