package com.belnefen.lightcontrol.ydp

import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.belnefen.lightcontrol.ui.screens.light.LightRhythmColorConfig
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/** The outcome of a palette write: readback is true once the device's audio state was read again. */
data class YdpPaletteWrite(val readback: Boolean)

/** Light writes reach this session only while nothing (update, field mode, unread state) locks it. */
val YdpSession.isLightWriteActive: Boolean get() = state.value.controlLock == null

/** Main firmware 0x92, whose rhythm palette is one global fixed palette (no per-effect palettes). */
val YdpState.isYdp92: Boolean
    get() = YdpFirmwarePackage.deviceVersion(section("device").optString("ciu_fw"), YdpFirmwareTarget.Main) == 0x92L

/** "#F00056" gives [240, 0, 86]; text that is no colour gives black. */
fun hexToRgb(hex: String): List<Int> {
    val value = hex.removePrefix("#").toIntOrNull(16) ?: 0
    return listOf((value shr 16) and 0xFF, (value shr 8) and 0xFF, value and 0xFF)
}

/** The palette as the device's audio commands take it: three RGB triples and the custom flag. */
fun audioPaletteData(config: LightRhythmColorConfig): JSONObject = JSONObject()
    .put("custom", config.custom)
    .put("primary", JSONArray(hexToRgb(config.primaryHex)))
    .put("secondary", JSONArray(hexToRgb(config.secondaryHex)))
    .put("highlight", JSONArray(hexToRgb(config.accentHex)))

/** Sends one command of the audio effect now playing, then reads the audio state back. */
suspend fun YdpSession.executeAudioCommand(command: String, data: JSONObject): JSONObject {
    request("audio.command", JSONObject().put("command", command).put("data", data))
    return readSectionAwaitingFreshData("audio")
}

/**
 * Reads a section for a console that must not show data older than its last write: the read's
 * reply is matched to its request by id, so a late reply to an earlier request never passes as it.
 */
suspend fun YdpSession.readSectionAwaitingFreshData(section: String): JSONObject = read(section)

/**
 * Writes the global rhythm palette for the light selection of selectionRevision. A reply that
 * never comes leaves the write unconfirmed; a confirmed write is read back.
 */
suspend fun YdpSession.writeRhythmPaletteAwaitingFreshData(
    primaryRgb: List<Int>,
    secondaryRgb: List<Int>,
    highlightRgb: List<Int>,
    selectionRevision: Long,
): YdpPaletteWrite {
    val args = JSONObject()
        .put("custom", true)
        .put("primary", JSONArray(primaryRgb))
        .put("secondary", JSONArray(secondaryRgb))
        .put("highlight", JSONArray(highlightRgb))
        .put("persist", true)
    try {
        request("audio.palette", args, selectionRevision)
    } catch (timeout: YdpAckTimeout) {
        throw YdpMutationUnconfirmedException(timeout)
    }
    return YdpPaletteWrite(runCatching { readSectionAwaitingFreshData("audio") }.onFailure { if (it is CancellationException) throw it }.isSuccess)
}

/** Starts an audio effect on the device, holds the choice for 5.5 s and clears pending in the end. */
internal suspend fun rhythmPanelRequest(
    session: YdpSession,
    effect: YdpAudioEffect,
    chosen: MutableState<String>,
    hold: MutableLongState,
    pending: MutableState<Boolean>,
) {
    try {
        session.startAudio(effect.kind)
        chosen.value = effect.kind
        hold.longValue = SystemClock.elapsedRealtime() + 5500
    } catch (failure: CancellationException) {
        throw failure
    } catch (failure: Exception) {
        session.showError(failure)
    } finally {
        pending.value = false
    }
}
