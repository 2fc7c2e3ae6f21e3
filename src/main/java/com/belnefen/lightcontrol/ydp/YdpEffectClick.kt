/*
 * Handles a tap on an effect button by marking it pending, then in a coroutine requesting the
 * switch and, on success, selecting it and setting a hold deadline; pending is cleared in every
 * outcome.
 */
package com.belnefen.lightcontrol.ydp

import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.CancellationException

// Marks the effect as pending, asks the device to switch to it and clears the pending marker afterwards.
internal class YdpEffectClick(
    private val effect: YdpEffect,
    private val scope: CoroutineScope,
    private val pending: MutableState<String>,
    private val session: YdpSession,
    private val selected: MutableState<String>,
    private val holdUntil: MutableLongState
) : () -> Unit {
    override fun invoke() {
        pending.value = effect.kind
        scope.launch {
            try {
                session.request("light.effect", JSONObject().put("effect", effect.kind))
                selected.value = effect.kind
                // Deadline is 5500 ms past now on the elapsed-realtime clock, so a clock reading
                // of 100000 gives 105500.
                holdUntil.longValue = SystemClock.elapsedRealtime() + 5500
            } catch (t: CancellationException) {
                // Rethrown so that cancellation is not reported as an error; the finally block
                // still clears pending.
                throw t
            } catch (t: Exception) {
                session.showError(t)
            } finally {
                pending.value = ""
            }
        }
    }
}
