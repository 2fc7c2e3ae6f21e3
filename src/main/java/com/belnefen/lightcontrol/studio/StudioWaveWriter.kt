/*
 * Streams samples as 16-bit little-endian PCM into a new file, then writes the 44-byte WAV header
 * once the data length is known. Callers feed interleaved samples through sample, call finish with
 * the format, and close the writer; close deletes the file unless finish completed.
 */
package com.belnefen.lightcontrol.studio

import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.roundToInt

internal class StudioWaveWriter(private val destination: File) : Closeable {
    private var complete = false
    private var bytes = 0L
    private var buffered = 0
    private val buffer = ByteArray(65_536)

    init {
        // Fails if the file already exists, so close never deletes a file it did not create.
        require(destination.createNewFile()) { "目标音源已存在" }
    }

    private val file = RandomAccessFile(destination, "rw")

    init {
        // 先写 44 字节占位,finish 时回填 WAV 头
        file.write(ByteArray(44))
    }

    fun sample(value: Double) {
        require(value.isFinite()) { "音源包含无效采样" }
        require(bytes + 46L <= 350_000_000L) {
            "转换后的音源超过 350 MB"
        }
        // Scales to 16 bits, so 1.0 becomes 32768 and is clamped to 32767, while -1.0 becomes
        // -32768.
        val output = (value.coerceIn(-1.0, 1.0) * 32768).roundToInt()
            .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
        buffer[buffered++] = output.toByte()
        buffer[buffered++] = (output shr 8).toByte()
        bytes += 2
        if (buffered == buffer.size) flush()
    }

    private fun flush() {
        file.write(buffer, 0, buffered)
        buffered = 0
    }

    fun finish(sampleRate: Int, channels: Int) {
        // The data must hold whole frames; with 2 channels, bytes must be a multiple of 4.
        require(sampleRate in 8_000..192_000 && channels in 1..8 && bytes > 0 && bytes % (channels * 2) == 0L)
        flush()
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray()).putInt((bytes + 36).toInt())
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(channels.toShort())
            .putInt(sampleRate).putInt(sampleRate * channels * 2).putShort((channels * 2).toShort())
            .putShort(16).put("data".toByteArray()).putInt(bytes.toInt())
        file.seek(0)
        file.write(header.array())
        // Forces the bytes to storage before complete is set, so close keeps only a synced file.
        file.fd.sync()
        complete = true
    }

    // 未完成写入的文件在关闭时删除
    override fun close() {
        try { file.close() } finally { if (!complete) destination.delete() }
    }
}
