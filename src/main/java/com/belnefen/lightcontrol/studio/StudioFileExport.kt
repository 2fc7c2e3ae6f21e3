/*
 * Copies a staged export to a chosen destination on the IO dispatcher, capped by copyBounded;
 * runInterruptible lets cancellation interrupt the blocking copy. After success or failure,
 * onConsumed runs and the staged file is deleted. On cancellation, this happens only while
 * pageScope is still active.
 */
package com.belnefen.lightcontrol.studio

import java.io.File
import java.io.OutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runInterruptible

suspend fun writeStudioExport(
    staged: File,
    pageScope: CoroutineScope,
    openDestination: () -> OutputStream?,
    onConsumed: () -> Unit,
) {
    try {
        runInterruptible(Dispatchers.IO) {
            staged.inputStream().use { input ->
                (openDestination() ?: error("无法写入所选位置")).use {
                    StudioBundle.copyBounded(input, it, 371_000_000L)
                }
            }
        }
    } catch (e: CancellationException) {
        // The staged file is kept for restoration when the page itself is gone.
        if (pageScope.isActive) { onConsumed(); staged.delete() }
        throw e
    } catch (e: Throwable) {
        onConsumed()
        staged.delete()
        throw e
    }
    onConsumed(); staged.delete()
}
