/*
 * Sends the rounded sensitivity to the session, re-reads audio state, and clears the pending and
 * editing flags however the call ends.
 */
package com.belnefen.lightcontrol.ydp

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import org.json.JSONObject

internal suspend fun applyYdpSensitivity(
    session: YdpSession,
    sensitivity: MutableFloatState,
    pending: MutableState<Boolean>,
    editingSensitivity: MutableState<Boolean>,
) {
    try {
        // roundToInt sends 42.6 as 43.
        val params = JSONObject().put("value", sensitivity.floatValue.roundToInt())
        session.request("audio.sensitivity", params)
        session.read("audio")
    } catch (exception: CancellationException) {
        // Rethrown so that cancellation is not shown as an error.
        throw exception
    } catch (exception: Exception) {
        session.showError(exception)
    } finally {
        pending.value = false
        editingSensitivity.value = false
    }
}
