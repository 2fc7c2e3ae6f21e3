/*
 * Captures mono 16-bit microphone audio on a background thread. Each read buffer is reduced to a
 * loudness level, a peak and 18 bars, which a LightRhythmProcessor turns into strip pixels and a
 * status. Every run takes a generation number from runGeneration, and start() and stop() both bump
 * it. The loop checks and every posted callback compare against that number, so older threads and
 * late main-thread posts do nothing. update() swaps settings as one object, and the worker reads
 * them once per buffer. Results reach the caller on the main looper through onSample, plus
 * onLightFrame when the frame rate limit allows.
 */
package com.belnefen.lightcontrol.ui.screens.light

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.belnefen.lightcontrol.protocol.LightRgbColor
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class LightRhythmAudioEngine {
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Incremented by every start() and stop(); a worker or post holding a different captured value
     * belongs to an older run and must do nothing.
     */
    private val runGeneration = AtomicInteger(0)
    @Volatile private var running = false
    @Volatile private var worker: Thread? = null
    @Volatile private var audioRecord: AudioRecord? = null
    /**
     * Replaced whole by update() and never mutated, so one read gives a consistent mode, color,
     * brightness and palette.
     */
    @Volatile private var settings = Settings(
        mode = "峰值闪烁",
        color = LightRgbColor(240, 0, 86),
        brightness = 100,
        colors = LightRhythmColorConfig()
    )
    /**
     * Keeps processor state across processPcm16 calls, separate from the per-run processor the
     * worker creates.
     */
    private val standaloneProcessor = LightRhythmProcessor()

    fun update(mode: String, baseColor: LightRgbColor, brightness: Int, colors: LightRhythmColorConfig = LightRhythmColorConfig()) {
        // Brightness is clamped to 0..100, so 150 becomes 100 and -5 becomes 0.
        settings = Settings(mode, baseColor, brightness.coerceIn(0, 100), colors)
    }

    fun start(
        context: Context,
        mode: String,
        baseColor: LightRgbColor,
        brightness: Int,
        colors: LightRhythmColorConfig = LightRhythmColorConfig(),
        onSample: (LightRhythmAudioSample) -> Unit,
        onLightFrame: (LightRgbColor, Int) -> Unit
    ) {
        // Without the permission nothing is stopped or started: the caller gets an idle sample
        // with a status, and any current run keeps going.
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            onSample(LightRhythmAudioSample.idle(mode).copy(status = "请在系统设置开启麦克风权限"))
            return
        }
        // Stopping first bumps the generation, so the previous worker exits and its pending posts
        // are discarded before this run takes its own generation.
        stop()
        update(mode, baseColor, brightness, colors)
        val generation = runGeneration.incrementAndGet()
        running = true
        // Delivered synchronously on the caller's thread, while later samples arrive through
        // mainHandler.
        onSample(
            LightRhythmAudioSample.running(
                mode = mode,
                level = 0f,
                signal = 0f,
                autoSensitivity = 1.65f,
                inputGain = 1f,
                status = "校准环境音",
                bars = List(18) { 0.12f },
                stripPixels = List(24) { "000000" }
            )
        )
        worker = thread(isDaemon = true, name = "belnefen-rhythm-audio") {
            val sampleRate = 44100
            val minBuffer = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            // A negative error code from getMinBufferSize is replaced by 2048 here, and the result
            // is the buffer size given to AudioRecord.
            val bufferSizeInShorts = max(minBuffer, 2048)
            // Each read takes at most 1024 samples, about 23 ms of audio at 44100 Hz.
            val buffer = ShortArray(1024)
            val record = runCatching {
                AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    sampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSizeInShorts
                )
            }.getOrNull()
            // A constructor exception becomes null through runCatching, and both failure cases are
            // reported only if this run is still current.
            if (record == null || record.state != AudioRecord.STATE_INITIALIZED) {
                if (runGeneration.get() == generation) running = false
                mainHandler.post {
                    if (runGeneration.get() == generation) {
                        onSample(LightRhythmAudioSample.idle(mode).copy(status = "麦克风启动失败"))
                    }
                }
                record?.release()
                return@thread
            }

            // The engine lock orders this step against stop(). If stop() already bumped the
            // generation, the record is released here and never published; otherwise stop() will
            // find it in audioRecord.
            synchronized(this@LightRhythmAudioEngine) {
                if (runGeneration.get() != generation) {
                    record.release()
                    return@thread
                }
                audioRecord = record
                val didStart = runCatching { record.startRecording() }.isSuccess
                // A failed start clears running, so the loop below is skipped and the cleanup
                // after it releases the record.
                if (!didStart) {
                    running = false
                    mainHandler.post {
                        if (runGeneration.get() == generation) {
                            onSample(LightRhythmAudioSample.idle(mode).copy(status = "麦克风启动失败"))
                        }
                    }
                }
            }

            val processor = LightRhythmProcessor()
            // Half of Long.MIN_VALUE makes now - lastFrameAt large without overflowing, so the
            // first frame is never held back by the 60 ms gap.
            var lastFrameAt = Long.MIN_VALUE / 2
            var lastRGB: String? = null
            var lastIntensity = 0f
            var lastSettings: Settings? = null
            while (running && runGeneration.get() == generation) {
                // A thrown exception is treated as ERROR_INVALID_OPERATION, a negative size that
                // ends the loop.
                val readSize = runCatching { record.read(buffer, 0, buffer.size) }.getOrDefault(AudioRecord.ERROR_INVALID_OPERATION)
                if (readSize < 0) {
                    // When stop() caused the read to fail, the generation has already changed and
                    // no status is posted.
                    if (runGeneration.get() == generation) {
                        running = false
                        // 只有非 stop() 主动调用的退出才报状态
                        mainHandler.post {
                            if (runGeneration.get() == generation) {
                                onSample(LightRhythmAudioSample.idle(settings.mode).copy(status = "麦克风输入中断，请重新开始"))
                            }
                        }
                    }
                    break
                }
                // Only zero can reach here, because negative sizes broke out above; zero means no
                // data on this pass.
                if (readSize <= 0) continue
                if (runGeneration.get() != generation) break

                // Read once, so the whole buffer is analysed and compared against one Settings
                // object.
                val current = settings
                val sample = analyzePcm16(
                    pcm = buffer,
                    readSize = readSize,
                    mode = current.mode,
                    colors = current.colors,
                    processor = processor,
                )
                // The first strip pixel is a hex string, and an empty or unparsable value becomes
                // 0, which is black. For example, "F00056" gives red 240, green 0, blue 86.
                val firstRGB = sample.stripPixels.firstOrNull().orEmpty()
                val packedRGB = firstRGB.toIntOrNull(16) ?: 0
                val rawFrameColor = LightRgbColor(
                    red = (packedRGB shr 16) and 0xFF,
                    green = (packedRGB shr 8) and 0xFF,
                    blue = packedRGB and 0xFF
                )
                // Brightness is applied to the color itself, which is why frameBrightness stays at
                // 100.
                val frameColor = rawFrameColor.rhythmScale(current.brightness / 100.0)
                val frameBrightness = 100
                val now = SystemClock.elapsedRealtime()
                // A mode change resets the limiter so the new mode's first frame goes out at once.
                if (lastSettings?.mode != current.mode) {
                    lastFrameAt = Long.MIN_VALUE / 2
                }
                val nextRGB = frameColor.rhythmHex()
                // A frame goes out at most every 60 ms, and only if the color changed, the level
                // moved by at least 0.018, the level is 0 or at least 0.96, or the settings
                // changed. For example, levels of 0.50 and then 0.51 with the same color, 80 ms
                // apart, send no frame.
                val shouldSendFrame = now - lastFrameAt >= 60L && (
                    nextRGB != lastRGB ||
                        abs(sample.level - lastIntensity) >= 0.018f ||
                        sample.level == 0f ||
                        sample.level >= 0.96f ||
                        lastSettings != current
                    )
                // The trackers are updated here on the worker thread, before the post runs.
                if (shouldSendFrame) {
                    lastFrameAt = now
                    lastRGB = nextRGB
                    lastIntensity = sample.level
                    lastSettings = current
                }
                // Every buffer posts a sample, but it is delivered only while the run is current
                // and update() has not replaced settings since the buffer was read.
                mainHandler.post {
                    if (runGeneration.get() == generation && settings == current) {
                        onSample(sample)
                        if (shouldSendFrame) onLightFrame(frameColor, frameBrightness)
                    }
                }
            }

            // Locking the record keeps this from overlapping record.stop() on the stop thread.
            synchronized(record) {
                runCatching { record.stop() }
                runCatching { record.release() }
            }
            synchronized(this@LightRhythmAudioEngine) {
                // Clears the field only if a newer run has not already replaced it.
                if (audioRecord == record) {
                    audioRecord = null
                }
            }
        }
    }

    /**
     * Runs under the engine lock used by the worker's publish step. It clears state and returns at
     * once, and record.stop() runs on its own daemon thread. The worker then sees the new
     * generation and releases the record.
     */
    @Synchronized
    fun stop() {
        runGeneration.incrementAndGet()
        running = false
        val record = audioRecord
        audioRecord = null
        worker = null
        if (record != null) {
            thread(isDaemon = true, name = "belnefen-rhythm-audio-stop") {
                synchronized(record) {
                    runCatching { record.stop() }
                }
            }
        }
    }

    /**
     * Analyses a caller-supplied buffer outside the capture loop, sharing standaloneProcessor
     * across calls; a null palette falls back to the default LightRhythmColorConfig.
     */
    fun processPcm16(
        pcm: ShortArray,
        readSize: Int,
        mode: String,
        baseColor: LightRgbColor,
        brightness: Int,
        colors: LightRhythmColorConfig? = null,
    ): LightRhythmAudioSample {
        return analyzePcm16(
            pcm = pcm,
            readSize = readSize,
            mode = mode,
            colors = colors ?: LightRhythmColorConfig(),
            processor = standaloneProcessor
        )
    }

    private fun analyzePcm16(
        pcm: ShortArray,
        readSize: Int,
        mode: String,
        colors: LightRhythmColorConfig,
        processor: LightRhythmProcessor,
    ): LightRhythmAudioSample {
        // A negative readSize gives 0 and an oversized one stops at pcm.size. Sixteen samples or
        // fewer return an idle calibrating sample.
        val safeSize = readSize.coerceIn(0, pcm.size)
        if (safeSize <= 16) {
            return LightRhythmAudioSample.idle(mode).copy(calibrating = true, status = "校准环境音")
        }
        var sumSquares = 0.0
        var peak = 0.0
        for (index in 0 until safeSize) {
            val value = pcm[index].toDouble() / 32768.0
            sumSquares += value * value
            peak = max(peak, abs(value))
        }
        val rms = sqrt(sumSquares / safeSize.toDouble())
        // With samples scaled to -1..1, an RMS of 0.05 and a peak of 0.3 give a level of 0.375 +
        // 0.27 = 0.645.
        val level = (rms * 7.5 + peak * 0.9).coerceIn(0.0, 1.0)
        // A peak of one third of full scale or more saturates at 1.
        val normalizedPeak = (peak * 3.0).coerceIn(0.0, 1.0)
        val bars = makeBars(pcm, safeSize, level)
        // Time is passed in seconds from System.nanoTime, which is monotonic rather than
        // wall-clock time.
        val frame = processor.process(
            kind = LightRhythmStripAlgorithm.kindForTitle(mode),
            rawLevel = level,
            rawPeak = normalizedPeak,
            bars = bars,
            colors = colors,
            now = System.nanoTime() / 1_000_000_000.0
        )
        return LightRhythmAudioSample.running(
            mode = mode,
            level = frame.intensity.toFloat(),
            signal = frame.signal.toFloat(),
            autoSensitivity = frame.sensitivity.toFloat(),
            inputGain = frame.inputGain.toFloat(),
            status = frame.status,
            bars = frame.bars.map { it.toFloat() },
            stripPixels = frame.pixels.map { it.rhythmHex() }
        )
    }

    /**
     * Splits the buffer into 18 equal slices and scores each by weighted RMS, mean and peak of
     * absolute values, then rescales the scores.
     */
    private fun makeBars(pcm: ShortArray, readSize: Int, level: Double): List<Double> {
        val barCount = 18
        // With 1024 samples the segment is 56, so the last 16 samples fall outside every slice.
        val segment = max(1, readSize / barCount)
        val base = List(barCount) { index ->
            val start = min(readSize - 1, index * segment)
            val end = min(readSize, start + segment)
            if (end <= start) return@List 0.0
            var sumSquares = 0.0
            var sum = 0.0
            var peak = 0.0
            for (i in start until end) {
                val value = abs(pcm[i].toDouble() / 32768.0)
                sumSquares += value * value
                sum += value
                peak = max(peak, value)
            }
            val count = (end - start).toDouble()
            sqrt(sumSquares / count) * 0.72 + (sum / count) * 0.18 + peak * 0.10
        }
        // A fully silent buffer returns 18 flat bars of 0.04.
        val localMax = base.maxOrNull()?.takeIf { it > 0.0 } ?: return List(barCount) { 0.04 }
        val localMin = base.minOrNull() ?: 0.0
        val localRange = localMax - localMin
        val logMax = ln(1.0 + localMax * 16.0)
        // The floor grows with level and is held between 0.035 and 0.22; a level of 0.5 gives
        // 0.05.
        val floor = min(0.22, max(0.035, level * 0.1))
        // If the slices differ by more than 0.006 or 4.5% of the max, each bar is stretched
        // between min and max; otherwise it is a fraction of the max.
        return base.map { value ->
            val contrast = if (localRange > max(0.006, localMax * 0.045)) {
                ((value - localMin) / localRange).coerceIn(0.0, 1.0)
            } else {
                (value / localMax).coerceIn(0.0, 1.0)
            }
            // Log compression lifts quiet slices, and each bar becomes floor + 0.62 × contrast +
            // 0.26 × richness, clamped to 0.035..0.96.
            val richness = if (logMax > 0.0) (ln(1.0 + value * 16.0) / logMax).coerceIn(0.0, 1.0) else 0.0
            (floor + contrast * 0.62 + richness * 0.26).coerceIn(0.035, 0.96)
        }
    }

    /**
     * A data class, so settings == current compares all four fields, and an update() with
     * identical values does not drop pending samples.
     */
    private data class Settings(
        val mode: String,
        val color: LightRgbColor,
        val brightness: Int,
        val colors: LightRhythmColorConfig
    )
}
