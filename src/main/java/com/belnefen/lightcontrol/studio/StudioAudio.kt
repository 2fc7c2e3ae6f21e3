/*
 * Reads audio from media files: duration returns the container's declared length in milliseconds,
 * and inspect decodes the first audio track with MediaExtractor and MediaCodec in one synchronous
 * loop that feeds compressed samples in and drains PCM out. Each decoded frame is mixed to mono,
 * and frames inside the trim window feed an RMS envelope, optional spectral features and an
 * optional WAV copy of the raw channel samples. Progress is reported as a 0–1 fraction of the
 * track's declared duration. Input longer than one hour is rejected at several points, and native
 * resources are released in finally blocks.
 */
package com.belnefen.lightcontrol.studio

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import java.io.File
import java.io.IOException
import java.nio.ByteOrder
import kotlin.math.sqrt

object StudioAudio {
    /**
     * Reads the duration metadata without decoding and accepts only 51 ms up to one hour; a
     * missing or non-numeric value fails the same check, and the retriever is released on every
     * path.
     */
    fun duration(file: File): Int {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.path)
            val value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
            require(value != null && value in 51..3_600_000) { "请选择超过 0.05 秒且不超过一小时、包含声音的媒体文件。" }
            value.toInt()
        } finally {
            retriever.release()
        }
    }

    fun inspect(
        file: File,
        analyzeMusic: Boolean = false,
        waveOutput: File? = null,
        trimStartMs: Int = 0,
        trimEndMs: Int = 3_600_000,
        progress: (Float) -> Unit = {}
    ): StudioAudioAnalysis {
        // The trim window must be non-empty and lie inside one hour; for example, start 0 with end
        // 0 fails because the end must be at least start + 1.
        require(trimStartMs in 0..3_600_000 && trimEndMs in (trimStartMs + 1)..3_600_000)
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        var wavWriter: StudioWaveWriter? = null
        try {
            // The writer is created inside the try so that the finally block closes it even if
            // opening the source or the codec fails.
            wavWriter = waveOutput?.let(::StudioWaveWriter)
            extractor.setDataSource(file.path)
            val trackIndex = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: throw IOException("这个文件没有可读取的音轨，请选择包含声音的录屏或音乐文件。")
            extractor.selectTrack(trackIndex)
            val format = extractor.getTrackFormat(trackIndex)
            // A missing duration gives 0, which later turns off progress reporting rather than
            // dividing by zero.
            val durationUs = if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION) else 0L
            require(durationUs <= 3_600_000_000L) { "当前支持一小时以内的音乐。" }
            val mime = format.getString(MediaFormat.KEY_MIME)!!
            codec = MediaCodec.createDecoderByType(mime)
            codec.configure(format, null, null, 0)
            codec.start()
            // These are only starting values; the decoder's output-format event replaces them
            // before PCM is read.
            var rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            var encoding = AudioFormat.ENCODING_PCM_16BIT
            val info = MediaCodec.BufferInfo()
            var inputDone = false
            var outputDone = false
            var frames = 0L
            var decodedFrames = 0L
            val frame = 1024
            var sum = 0.0
            var count = 0
            // RMS loudness, one value per 20 ms of the trimmed range
            val envelope = mutableListOf<Double>()
            var spectral = if (analyzeMusic) StudioSpectralFeatures() else null
            val serviceGuard = StudioDecodeProgress()
            while (!outputDone) {
                serviceGuard.checkWaiting()
                if (!inputDone) {
                    // Timeout 0 does not block, so the loop keeps draining output while no input
                    // buffer is free.
                    val input = codec.dequeueInputBuffer(0)
                    if (input >= 0) {
                        val buffer = codec.getInputBuffer(input)!!
                        buffer.clear()
                        val size = extractor.readSampleData(buffer, 0)
                        if (size < 0) {
                            // An empty buffer carrying the end-of-stream flag tells the decoder to
                            // flush; the loop ends only when that flag comes back on an output
                            // buffer.
                            codec.queueInputBuffer(input, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            codec.queueInputBuffer(input, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                // Waits at most 1 000 µs (1 ms) for decoded output before the loop repeats.
                val output = codec.dequeueOutputBuffer(info, 1_000)
                if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    val next = codec.outputFormat
                    val nextRate = next.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    val nextChannels = next.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    // A format change is accepted freely before any frame is decoded; afterwards a
                    // different rate or channel count would mix incompatible samples, so it is
                    // rejected.
                    require(decodedFrames == 0L || (rate == nextRate && channels == nextChannels)) { "音源采样格式中途变化，请转换后重试。" }
                    rate = nextRate; channels = nextChannels
                    encoding = if (next.containsKey(MediaFormat.KEY_PCM_ENCODING)) next.getInteger(MediaFormat.KEY_PCM_ENCODING) else AudioFormat.ENCODING_PCM_16BIT
                    require(rate in 8_000..192_000 && channels in 1..8 && encoding in listOf(AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_FLOAT)) { "音源格式暂不支持" }
                } else if (output >= 0) try {
                    val bytes = codec.getOutputBuffer(output)!!.order(ByteOrder.LITTLE_ENDIAN)
                    bytes.position(info.offset); bytes.limit(info.offset + info.size)
                    val sampleSize = if (encoding == AudioFormat.ENCODING_PCM_FLOAT) 4 else 2
                    // Every buffer must hold whole interleaved frames; stereo 16-bit needs a
                    // multiple of 4 bytes.
                    require(info.size % (channels * sampleSize) == 0) { "音源解码不完整" }
                    while (bytes.remaining() >= channels * sampleSize) {
                        if (decodedFrames % frame == 0L) serviceGuard.checkInterrupted()
                        // Compares time in integer milliseconds to avoid rounding: at 48 000 Hz
                        // with trimStartMs 500, frame 24 000 gives 24 000 000 ≥ 500 × 48 000 and
                        // is the first one selected.
                        val selected = decodedFrames * 1_000L >= trimStartMs.toLong() * rate && decodedFrames * 1_000L < rate.toLong() * trimEndMs
                        var mixed = 0.0
                        repeat(channels) {
                            // Dividing a 16-bit sample by 32768 maps it to [-1, 1), the same scale
                            // as float PCM.
                            val value = if (encoding == AudioFormat.ENCODING_PCM_FLOAT) bytes.float.toDouble() else bytes.short / 32768.0
                            require(!value.isInfinite() && !value.isNaN()); if (selected) wavWriter?.sample(value); mixed += value
                        }
                        // This caps decoding at one hour of frames, for example 172 800 000 frames
                        // at 48 000 Hz, even when the declared duration was missing.
                        if (++decodedFrames > rate * 3_600L) throw IllegalArgumentException("当前支持一小时以内的音乐。")
                        if (selected) {
                            mixed /= channels; require(!mixed.isInfinite() && !mixed.isNaN()); sum += mixed * mixed; count++; frames++
                            spectral?.append(mixed, rate); if (frames > rate * 3_600L) throw IllegalArgumentException("当前支持一小时以内的音乐。")
                            // Closes one envelope window per 20 ms of selected frames: at 48 000
                            // Hz the first value is written when frames reaches 960, because 960 ×
                            // 50 ≥ 48 000 × 1.
                            if (frames * 50 >= rate * (envelope.size + 1L)) { envelope += sqrt(sum / count); sum = 0.0; count = 0 }
                        }
                    }
                    outputDone = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                    serviceGuard.output(info.size, outputDone)
                    // Decoded frames divided by the rate give seconds, which are compared with the
                    // declared duration and clamped, because decoding can run past that value.
                    if (durationUs > 0L) progress(((decodedFrames * 1_000_000.0 / rate) / durationUs).toFloat().coerceIn(0f, 1f))
                } finally {
                    // The buffer goes back to the codec even when a require above throws, so the
                    // codec never runs out of output buffers.
                    codec.releaseOutputBuffer(output, false)
                }
                serviceGuard.checkWaiting()
            }
            // Adds the final partial 20 ms window so that trailing audio is not dropped from the
            // envelope.
            if (count > 0) { envelope += sqrt(sum / count) }; require(frames > 0) { "无法读取这份音频，请换一个文件重试。" }
            spectral?.finish(); wavWriter?.finish(rate, channels)
            // Reports the length of the trimmed audio actually decoded, for example 96 000 frames
            // at 48 000 Hz give 2000 ms.
            val durationMs = (frames * 1_000L / rate).toInt()
            return StudioAudioAnalysis(durationMs, envelope, spectral?.flux, spectral?.chroma)
        } finally {
            wavWriter?.close()
            // stop() is wrapped in runCatching so that a codec in an error state is still
            // released.
            codec?.let { runCatching { it.stop() }; it.release() }
            extractor.release()
        }
    }
}
