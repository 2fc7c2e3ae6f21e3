/*
 * Watches a decode loop: output resets a timer, and checkWaiting throws InterruptedIOException if
 * the thread is interrupted, or IOException after more than 15 seconds without output.
 */
package com.belnefen.lightcontrol.studio

import java.io.IOException
import java.io.InterruptedIOException

class StudioDecodeProgress(
    private val nowNanos: () -> Long = System::nanoTime
) {
    private var lastOutput = nowNanos()

    fun checkInterrupted() {
        if (Thread.currentThread().isInterrupted) throw InterruptedIOException("操作已取消")
    }

    fun output(bytes: Int, endOfStream: Boolean) {
        // Zero-byte reads reset the timer only when they mark end of stream.
        if (bytes > 0 || endOfStream) lastOutput = nowNanos()
    }

    fun checkWaiting() {
        checkInterrupted()
        if (nowNanos() - lastOutput > 15_000_000_000L) {
            throw IOException("读取音源超时，请重试或更换文件。")
        }
    }
}
