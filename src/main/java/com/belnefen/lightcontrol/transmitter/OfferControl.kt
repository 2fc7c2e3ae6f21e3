/*
 * Drains the session's pending output request, at most one send per 120 ms, for as long as the
 * session token and control generation it started with stay current. On each pass it takes the
 * pending pair and sends it as a frame or as a control command. The reply is checked and written
 * into the shared state. A stale token or generation ends the loop silently. A failed send reports
 * the error and stops the session, unless the remote code is output_busy.
 */
package com.belnefen.lightcontrol.transmitter

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.offerControl(
        token: Long,
        owner: TxSession,
        generation: Long,
        device: TxState
    ) {
        while (token == owner.session && generation == owner.controlGeneration) {
            owner.pending ?: return
            // Keep at least 120 ms between output requests.
            val elapsed = System.nanoTime() - owner.lastControlSentNanos
            val waitNanos = 120_000_000L - elapsed
            // The wait is rounded up to whole milliseconds. With 30 ms elapsed, 90,000,000 ns are
            // left, which gives a 90 ms delay. A single nanosecond left becomes 1 ms rather than
            // 0.
            if (waitNanos > 0L) delay((waitNanos + 999_999L) / 1_000_000L)
            ensureActive()
            if (token != owner.session || generation != owner.controlGeneration) return
            // The pending value is read again after the delay, because a newer request may have
            // replaced or cleared it in the meantime.
            val next = owner.pending ?: return
            owner.pending = null
            try {
                val frame =
                    next.second && owner.local == null && owner.state.value.device?.frameApply == true
                owner.outputRequestInFlight = true
                owner.lastControlSentNanos = System.nanoTime()
                val command = if (frame) "frame" else "control"
                val response = owner.send(command, next.first)
                // A newer session or generation owns the state now, so this reply is dropped and
                // the in-flight flag is left as it is.
                if (token != owner.session || generation != owner.controlGeneration) return
                owner.outputRequestInFlight = false
                if (frame) {
                    // Frame replies are only checked for acceptance. The existing device snapshot
                    // is kept, with only frameApply set.
                    if (!(response.txInt("apiVersion", 1..1) == 1 &&
                            response.txText("deviceId") == device.identity.deviceID &&
                            response.txBool("accepted") &&
                            response.txBool("isTransmitting"))
                    ) {
                        throw IllegalArgumentException("Failed requirement.")
                    }
                    val current = owner.state.value
                    owner.state.value = current.copy(
                        device = current.device?.copy(frameApply = true),
                        status = "正在同步灯光",
                        ownsOutput = true
                    )
                } else {
                    val fresh = TxState.parse(response, device.identity.deviceID)
                    if (fresh.identity.productID != device.identity.productID) throw IllegalArgumentException("Failed requirement.")
                    owner.state.value = owner.state.value.copy(
                        device = fresh,
                        status = "设备已确认灯光",
                        ownsOutput = owner.matchesOwnChannel(fresh),
                        outputBusy = false
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (token != owner.session || generation != owner.controlGeneration) return
                owner.pending = null
                owner.report(error)
                // output_busy only clears the in-flight flag and keeps the session running; any
                // other error stops it.
                if ((error as? TxRemoteError)?.code != "output_busy") {
                    owner.stop()
                } else {
                    owner.outputRequestInFlight = false
                }
                return
            }
        }
    }
