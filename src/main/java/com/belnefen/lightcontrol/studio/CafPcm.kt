/*
 * Converts an uncompressed linear-PCM CAF file into a 16-bit little-endian PCM WAV file. isCaf
 * only checks the four-byte magic. toWav first walks every chunk to collect the 'desc' format
 * fields and the 'data' chunk bounds, validating sizes and limits before any output exists. It
 * then creates the destination, writes a 44-byte WAV header, and streams the audio in chunks: each
 * sample is decoded to a double in [-1, 1], clamped, rounded to 16 bits and written. Any exception
 * during writing deletes the partly written destination.
 */
package com.belnefen.lightcontrol.studio

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InterruptedIOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToInt

internal object CafPcm {
    /**
     * Returns true only when a single read yields four bytes equal to the magic; a shorter file
     * gives false.
     */
    fun isCaf(file: File): Boolean = FileInputStream(file).use { input ->
        val header = ByteArray(4)
        input.read(header) == 4 && header.contentEquals("caff".toByteArray())
    }

    fun toWav(source: File, destination: File) {
        // Eight bytes is the smallest size that holds the magic, version and flags read next.
        require(source.length() in 8..350_000_000) { "CAF 文件过大或不完整" }
        RandomAccessFile(source, "r").use { input ->
            // 'caff' magic followed by file version 1
            require(input.readInt() == 0x63616666 && input.readUnsignedShort() == 1) { "CAF 版本不支持" }
            // The file flags field is read only to move past it and is not used.
            input.readUnsignedShort()
            var sampleRate = 0
            var channels = 0
            var bytesPerFrame = 0
            var isFloat = false
            var isBigEndian = false
            var foundDescription = false
            var dataStart = -1L
            var dataSize = 0L
            // Each pass reads one 12-byte chunk header (4-byte type, 8-byte size) and then seeks
            // past the body, so unknown chunks are skipped.
            while (input.filePointer < input.length()) {
                require(input.length() - input.filePointer >= 12) { "CAF 区块不完整" }
                val type = input.readInt()
                val declared = input.readLong()
                val start = input.filePointer
                // A 'data' chunk of size -1 extends to the end of the file
                val size = if (declared == -1L && type == 0x64617461) (input.length() - start) else declared
                // Any other negative size, or a body running past the end of the file, is rejected
                // here.
                require(size >= 0 && size <= input.length() - start) { "CAF 区块长度无效" }
                when (type) {
                    // 'desc' chunk
                    0x64657363 -> {
                        // The offset 20 is the 8-byte file header plus this chunk's 12-byte
                        // header, so 'desc' must be the first chunk and appear once; 32 bytes
                        // covers one double and six ints.
                        require(!foundDescription && start == 20L && size >= 32) { "CAF 音频描述无效" }
                        val rate = input.readDouble()
                        val format = input.readInt()
                        val formatFlags = input.readInt()
                        val bytesPerPacket = input.readInt()
                        val framesPerPacket = input.readInt()
                        channels = input.readInt()
                        val bits = input.readInt()
                        // only 'lpcm' is supported
                        require(format == 0x6C70636D) { "此 CAF 使用压缩音频，请从 iOS 分享 PCM 音源或先转换为 WAV。" }
                        require(rate.isFinite() && rate in 8_000.0..192_000.0 && rate == floor(rate)) { "CAF 音频参数不支持" }
                        // Only flag bits 0 (float) and 1 may be set, and each packet must hold
                        // exactly one frame.
                        require(channels in 1..8 && framesPerPacket == 1 && bytesPerPacket > 0 && bytesPerPacket % channels == 0 && (formatFlags and 0b11.inv()) == 0) { "CAF 音频参数不支持" }
                        sampleRate = rate.toInt()
                        // bytesPerFrame ends up as the bytes of one channel's sample, not of a
                        // whole frame.
                        bytesPerFrame = bytesPerPacket / channels
                        isFloat = (formatFlags and 1) != 0
                        isBigEndian = (formatFlags and 2) != 0
                        // Float samples must be 4 or 8 bytes using every bit; integer samples may
                        // be 1 to 4 bytes with valid bits up to the container width.
                        require(
                            if (isFloat) bytesPerFrame in listOf(4, 8) && bits == bytesPerFrame * 8
                            else bytesPerFrame in 1..4 && bits in 1..(bytesPerFrame * 8)
                        ) { "CAF 采样格式不支持" }
                        foundDescription = true
                    }
                    // 'data' chunk, preceded by a 4-byte edit count
                    0x6461_7461 -> {
                        // 'data' is accepted only after 'desc' and only once.
                        require(foundDescription && dataStart < 0 && size >= 4) { "CAF 音频数据无效" }
                        input.readInt()
                        dataStart = start + 4
                        dataSize = size - 4
                    }
                }
                // Seeking to the declared end also skips whatever 'desc' bytes were not read.
                input.seek(start + size)
            }
            require(foundDescription && dataStart >= 0 && dataSize > 0 && dataSize % (channels * bytesPerFrame) == 0L) { "CAF 音源不完整" }
            val frameCount = dataSize / (channels * bytesPerFrame)
            // For example, at 48,000 Hz the limit is 172,800,000 frames.
            require(frameCount <= 3600L * sampleRate) { "当前支持一小时以内的音乐。" }
            // Output is always 2 bytes per channel per frame, whatever the source sample width.
            val wavSize = frameCount * channels * 2
            require(44 + wavSize <= 350_000_000) { "转换后的音源超过 350 MB" }
            // createNewFile fails if the file exists, so the delete in the catch removes only a
            // file this call created.
            require(destination.createNewFile()) { "目标音源已存在" }
            try {
                FileOutputStream(destination).use { rawOutput ->
                val output = BufferedOutputStream(rawOutput, 65_536)
                output.write(ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                    .put("RIFF".toByteArray()).putInt((36 + wavSize).toInt())
                    .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(channels.toShort())
                    .putInt(sampleRate).putInt(sampleRate * channels * 2)
                    .putShort((channels * 2).toShort()).putShort(16)
                    .put("data".toByteArray()).putInt(wavSize.toInt())
                    .array())
                input.seek(dataStart)
                // Stereo 24-bit gives 65,536 / 6 = 10,922 frames, so 65,532 raw bytes and 43,688
                // output bytes per chunk.
                val framesPerChunk = max(1, 65_536 / (channels * bytesPerFrame))
                val rawChunk = ByteArray(framesPerChunk * channels * bytesPerFrame)
                val wavChunk = ByteArray(framesPerChunk * channels * 2)
                var remainingFrames = frameCount
                while (remainingFrames > 0) {
                    // Cancellation is checked once per chunk; the thrown exception reaches the
                    // catch, which deletes the partial file.
                    if (Thread.currentThread().isInterrupted) throw InterruptedIOException("操作已取消")
                    val frames = minOf(remainingFrames, framesPerChunk.toLong()).toInt()
                    input.readFully(rawChunk, 0, frames * channels * bytesPerFrame)
                    val rawBuffer = ByteBuffer.wrap(rawChunk, 0, frames * channels * bytesPerFrame)
                        .order(if (isBigEndian) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN)
                    var out = 0
                    repeat(frames * channels) {
                        val value = if (isFloat) {
                            if (bytesPerFrame == 4) rawBuffer.getFloat().toDouble() else rawBuffer.getDouble()
                        } else {
                            var raw = 0L
                            if (isBigEndian) for (byte in 0 until bytesPerFrame) raw = raw or ((rawBuffer.get().toLong() and 0xFF) shl (byte * 8))
                            else repeat(bytesPerFrame) { raw = (raw shl 8) or (rawBuffer.get().toLong() and 0xFF) }
                            val bits = bytesPerFrame * 8
                            // sign-extend the integer sample and normalize to [-1, 1)
                            val signed = if ((raw and (1L shl (bits - 1))) != 0L) raw - (1L shl bits) else raw
                            signed.toDouble() / (1L shl (bits - 1))
                        }
                        require(value.isFinite()) { "CAF 包含无效音频采样" }
                        // A value of 1.0 becomes 32,768, which the second clamp lowers to 32,767.
                        val sample = (value.coerceIn(-1.0, 1.0) * 32_768).roundToInt()
                            .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                        // The low byte is written first, as WAV expects.
                        wavChunk[out++] = sample.toByte()
                        wavChunk[out++] = (sample shr 8).toByte()
                    }
                    output.write(wavChunk, 0, out)
                    remainingFrames -= frames
                }
                output.flush()
                // The data is synced to disk before the stream closes.
                rawOutput.fd.sync()
                }
            } catch (throwable: Exception) {
                destination.delete()
                throw throwable
            }
        }
    }
}
