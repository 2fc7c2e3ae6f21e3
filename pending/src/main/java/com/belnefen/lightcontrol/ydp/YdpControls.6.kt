package com.belnefen.lightcontrol.ydp

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.belnefen.lightcontrol.ui.screens.light.LightRhythmColorConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.Locale

private const val YdpDefaultPriority = "#F00056"
private const val YdpDefaultSecondary = "#4B00FF"
private const val YdpDefaultHighlight = "#FFFFFF"

private fun YdpState.rhythmColorConsolePalette(): LightRhythmColorConfig {
    val palette = section("audio").optJSONObject("palette")
    return LightRhythmColorConfig(
        palette?.opt("custom") == true,
        palette.rgbHex("primary", YdpDefaultPriority),
        palette.rgbHex("secondary", YdpDefaultSecondary),
        palette.rgbHex("highlight", YdpDefaultHighlight),
    )
}

private fun JSONObject?.rgbHex(key: String, fallback: String): String {
    // Only an array of exactly three entries is used; each entry is clamped, so [300, -5, 16]
    // gives "#FF0010". A null palette or a missing key gives the fallback.
    val value = this?.optJSONArray(key)?.takeIf { it.length() == 3 } ?: return fallback
    return "#%02X%02X%02X".format(
        value.optInt(0).coerceIn(0, 255),
        value.optInt(1).coerceIn(0, 255),
        value.optInt(2).coerceIn(0, 255),
    )
}

@Composable
private fun YdpRhythmColorConsole(session: YdpSession) {
    val scope = rememberCoroutineScope()
    val state by session.state.collectAsState()
    val canEdit = state.connected && state.ready && state.isYdp92 && session.isLightWriteActive
    val draft = remember { mutableStateOf(state.rhythmColorConsolePalette()) }
    val editing = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val readbackAfter = remember { mutableLongStateOf(0L) }
    val error = remember { mutableStateOf("") }
    var currentDraft by draft
    val lastReadAt = state.sectionReadAt["audio"]

    LaunchedEffect(
        lastReadAt,
        editing.value,
        canEdit,
        readbackAfter.longValue,
    ) {
        // The draft is resynced from the device unless the user is mid-edit on an editable
        // console.
        if (!editing.value || !canEdit) currentDraft = state.rhythmColorConsolePalette()
        // A nonzero readbackAfter, set after an unconfirmed save, forces one fresh read. The value
        // then returns to 0 so the read is not repeated.
        if (canEdit && readbackAfter.longValue != 0L) {
            withContext(Dispatchers.Default) {
                session.readSectionAwaitingFreshData("audio")
            }
            readbackAfter.longValue = 0L
        }
    }

    YdpLightConsoleContent(
        canEdit = canEdit,
        modeText = if (state.rhythmColorConsolePalette().custom) "固定颜色" else "随机颜色",
        supportHint = "当前固件支持全局固定节律配色；效果级配色下一轮固件推进。",
        editorEnabled = !busy.value && canEdit,
        draft = currentDraft,
        editing = editing.value,
        busy = busy.value,
        modeCount = 1,
        applyLabel = null,
        saveLabel = "保存",
        refreshLabel = "读取",
        hardwareHelpEnabled = !busy.value,
        selectedMode = 0,
        selectedModeChanged = {},
        titleFor = { "固件标准配色" },
        error = error.value,
        onDraftChanged = {
            currentDraft = it
            editing.value = true
        },
        onRefresh = {
            if (!busy.value && canEdit) scope.launch {
                busy.value = true
                error.value = ""
                editing.value = false
                try {
                    withContext(Dispatchers.Default) {
                        session.readSectionAwaitingFreshData("audio")
                    }
                } catch (failure: Exception) {
                    error.value = "读取失败：${failure.message.orEmpty().ifBlank { "未知错误" }}"
                } finally {
                    busy.value = false
                }
            }
        },
        onApply = {},
        onSave = { next ->
            if (canEdit && !busy.value) {
                // The revision is captured at tap time, before the coroutine starts.
                val selectionRevision = session.controlSelectionRevision
                // Mark busy before the write starts so repeated taps are ignored.
                busy.value = true
                error.value = ""
                // Clearing editing lets the effect replace the draft with device state.
                editing.value = false
                scope.launch {
                    try {
                        val result = session.writeRhythmPaletteAwaitingFreshData(
                            primaryRgb = hexToRgb(next.primaryHex),
                            secondaryRgb = hexToRgb(next.secondaryHex),
                            highlightRgb = hexToRgb(next.highlightHex),
                            selectionRevision = selectionRevision,
                        )
                        if (result.readback) {
                            // The draft is reloaded only when the save reports a readback.
                            currentDraft = state.rhythmColorConsolePalette()
                        }
                    } catch (failure: Exception) {
                        error.value = failure.message ?: "保存失败"
                        if (failure is YdpMutationUnconfirmedException) readbackAfter.longValue = System.nanoTime()
                    } finally {
                        busy.value = false
                    }
                }
            }
        }
    )
}

fun YdpState.batteryText(): String {
    if (!ready || !connected || sectionReadAt["power"] == null) return "待读取"
    val power = section("power")
    val confidence = power.optString("percent_confidence")
    val percent = (power.opt("percent") as? Number)?.toDouble()
        ?.takeIf { it.isFinite() && it in 0.0..100.0 && it % 1.0 == 0.0 }
    // An unrecognised confidence value or an unusable percent yields the unknown text.
    if (confidence !in listOf("", "normal", "low") || percent == null) return "未知"

    val charge = power.optString("charge_state")
    // With no charge state, low confidence is treated as charging.
    val charging = charge == "charging" || (charge.isBlank() && confidence == "low")
    // A full flag reports 100% regardless of voltage.
    if (power.opt("hardware_full") == true || charge == "full") return "100.00%"

    val mv = (power.opt("filtered_mv") as? Number)?.toDouble()
        ?.takeIf { it in 2500.0..5000.0 && it % 1.0 == 0.0 }
    return if (mv == null) {
        "${if (charging || confidence == "low") "约 " else ""}${percent.toInt()}%"
    } else {
        // Interpolate the charge level from the voltage curve, compensating for the charging offset.
        val dischargeMv = mv - if (charging) 130 else 0
        val voltage = listOf(3300.0, 3500.0, 3600.0, 3700.0, 3800.0, 3900.0, 4000.0, 4100.0, 4200.0)
        val table = listOf(0.0, 5.0, 10.0, 25.0, 45.0, 65.0, 80.0, 92.0, 100.0)
        val upper = voltage.indexOfFirst { dischargeMv <= it }
        val interpolated = when (upper) {
            // At or below 3300 mV the result is 0. Above 4200 mV (index -1) it is 100.
            0 -> 0.0
            -1 -> 100.0
            else -> table[upper - 1] + (dischargeMv - voltage[upper - 1]) /
                (voltage[upper] - voltage[upper - 1]) * (table[upper] - table[upper - 1])
        }
        // Locale.US keeps a dot as the decimal separator.
        val estimate = String.format(Locale.US, "%.2f%%", interpolated)
        "${if (charging || confidence == "low") "约 " else ""}$estimate"
    }
}

@Composable
fun YdpDeviceDetails(session: YdpSession) {
    val state by session.state.collectAsState()
    // Keyed on session, so the dialog closes when the session changes.
    var firmwareOpen by remember(session) { mutableStateOf(false) }
    YdpDeviceDetailsContent(
        state = state,
        onRefresh = session::refreshAsync,
        onFirmware = { firmwareOpen = true },
    )
    if (firmwareOpen) YdpFirmwareDialog(session) { firmwareOpen = false }
}
