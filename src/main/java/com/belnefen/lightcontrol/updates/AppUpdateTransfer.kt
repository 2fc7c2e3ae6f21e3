/*
 * Copies a download from input to output in 64 KiB chunks while hashing each chunk with SHA-256.
 * It returns only at end of stream, and only when length and digest equal the release.
 */
package com.belnefen.lightcontrol.updates

import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException

/** Streams into the output and returns only after size and SHA-256 match the release manifest. */
object AppUpdateTransfer {
    fun copyVerified(
        input: InputStream,
        output: OutputStream,
        release: AppRelease,
        active: () -> Boolean,
        onProgress: (Long) -> Unit,
    ) {
        require(release.sizeBytes in 1L..AppUpdateProtocol.MAX_APK_BYTES) { "更新包大小无效" }

        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(64 * 1024)
        var downloaded = 0L
        var reportedAt = 0L
        // active() is polled once per chunk. When it turns false, CancellationException is thrown
        // and the bytes already written stay in output.
        while (active()) {
            val read = input.read(buffer)
            when {
                read < 0 -> {
                    val calculated = digest.digest().joinToString("") { byte -> "%02x".format(byte) }
                    // %02x yields lowercase hex, matching the manifest's lowercase-only digest
                    // pattern. A short stream fails here.
                    require(downloaded == release.sizeBytes && calculated == release.sha256) {
                        "更新包不完整或校验失败，请重新下载"
                    }
                    return
                }
                else -> {
                    downloaded += read
                    // The size is checked before writing, so an oversized chunk never reaches
                    // output.
                    require(downloaded <= release.sizeBytes) { "更新包超出允许大小" }
                    output.write(buffer, 0, read)
                    digest.update(buffer, 0, read)
                    // With full 64 KiB reads, a 1,300,000-byte file reports at 524,288, 1,048,576
                    // and 1,300,000.
                    if (downloaded - reportedAt >= 512 * 1024 || downloaded == release.sizeBytes) {
                        reportedAt = downloaded
                        onProgress(downloaded)
                    }
                }
            }
        }
        throw CancellationException()
    }
}
