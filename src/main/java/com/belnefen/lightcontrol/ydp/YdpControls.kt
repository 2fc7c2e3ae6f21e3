/*
 * Compose panels for YDP light sticks. The panels cover the light effect grid, the sound-reactive
 * effects and microphone sensitivity, two editors for the rhythm colour palette, and a device
 * details page that also formats the battery percentage. Every composable collects `session.state`
 * and reads JSON sections such as "light", "audio", "power" and "input" through `section(...)`.
 * Writes go through `YdpSession` calls launched on a composition-scoped coroutine. Each panel
 * keeps a pending or busy flag and a hold or readback time so that a device report arriving
 * mid-write does not overwrite the user's choice. Small accessor functions wrap the `MutableState`
 * holders that the composables pass to their helpers.
 */
package com.belnefen.lightcontrol.ydp

import android.os.SystemClock
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnefen.lightcontrol.GlassCard
import com.belnefen.lightcontrol.IosRhythmColorPreview
import com.belnefen.lightcontrol.LocalLightFavoriteAction
import com.belnefen.lightcontrol.R
import com.belnefen.lightcontrol.devices.DeviceProfileInfoPill
import com.belnefen.lightcontrol.ink
import com.belnefen.lightcontrol.muted
import com.belnefen.lightcontrol.ui.components.IosSlider
import com.belnefen.lightcontrol.ui.screens.light.LightRhythmColorConfig
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Composition locals for the YDP session and the rhythm session, along with the fixed lists of light effects and audio effects.
val LocalYdpSession = compositionLocalOf<YdpSession?> { null }

/**
 * Defaults to null, so a screen reading this local must handle the case where no rhythm session
 * has been provided.
 */
val LocalYdpRhythmSession = compositionLocalOf<YdpSession?> { null }

/**
 * The category strings must match the chip titles in YdpEffectPanel character for character, or an
 * effect is never listed. Each `kind` must be unique, because the grid uses it as its lazy key and
 * favourites look it up. Titles may repeat, as "罗曼微光" does for two kinds.
 */
val ydpEffects = listOf(
    YdpEffect("激光呼吸", "laser-breath", "罗曼心跳"),
    YdpEffect("心电蓄能", "cardio", "罗曼心跳"),
    YdpEffect("罗曼微光", "romance", "罗曼心跳"),
    YdpEffect("罗曼微光", "factory-fade", "罗曼心跳"),
    YdpEffect("心动讯号", "factory-signal-breath", "罗曼心跳"),
    YdpEffect("明日跃迁", "surface-sprint", "能量光波"),
    YdpEffect("冷焰粉心激光", "laser", "能量光波"),
    YdpEffect("暖星呼唤", "factory-signal", "能量光波"),
    YdpEffect("明日光波", "chapter", "明日重生"),
    YdpEffect("遗世光谱", "spectrum", "明日重生"),
    YdpEffect("破晓信标", "dawn", "明日重生"),
    YdpEffect("银河频率", "galaxy", "明日重生"),
)

/**
 * Each `kind` is compared with the device's "supported_effects" array to enable its button. The
 * drawable is drawn as the button's artwork.
 */
val ydpAudioEffects = listOf(
    YdpAudioEffect("roman-heartbeat", "罗曼心搏", "声音起伏，双面心跳", R.drawable.ydp_audio_roman_heartbeat),
    YdpAudioEffect("energy-rise", "能量攀升", "音量越大，点亮越多", R.drawable.ydp_audio_energy_rise),
    YdpAudioEffect("resonant-rings", "同频回响", "声起成环，双面回响", R.drawable.ydp_audio_resonant_rings),
    YdpAudioEffect("wave-relay", "光波接力", "强音触发，分区接力", R.drawable.ydp_audio_wave_relay),
    YdpAudioEffect("star-resonance", "星海共鸣", "随声闪耀，星点浮现", R.drawable.ydp_audio_star_resonance),
)

@Composable
fun YdpEffectPanel(session: YdpSession) {
    // The scope belongs to this composition, so jobs launched from the grid items are cancelled
    // when the panel leaves the screen.
    val state by session.state.collectAsState(); val scope = rememberCoroutineScope()
    // Starts on the first chip's title. Keying on `session` resets the category, pending, selected
    // and hold values whenever another session is shown.
    var category by remember(session) { mutableStateOf("罗曼心跳") }
    val pending = remember(session) { mutableStateOf("") }
    val selected = remember(session) { mutableStateOf("") }
    val holdUntil = remember(session) { mutableLongStateOf(0L) }
    val saveFavorite = LocalLightFavoriteAction.current
    // Not keyed on session, unlike the states above, so the last saved kind survives a session
    // change while the panel stays composed.
    val saved = remember { mutableStateOf("") }
    // Wait until the hold time has passed, then follow the effect reported by the device.
    LaunchedEffect(state.section("light").toString(), holdUntil.longValue) {
        // Waits only for the time left on the hold. For example, a hold 1500 ms ahead of now
        // delays 1500 ms, while a hold of 0 gives a negative number that is clamped to 0, so the
        // device's reported effect is taken at once. A new report or a new hold restarts this
        // effect and cancels the pending wait.
        delay((holdUntil.longValue - SystemClock.elapsedRealtime()).coerceAtLeast(0L))
        selected.value = state.section("light").optString("effect")
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            // The chip order here is the order the categories appear; `category == title` marks
            // the active chip.
            listOf("罗曼心跳", "能量光波", "明日重生").forEach { title ->
                FilterChip(category == title, { category = title }, { Text(title, fontSize = 12.sp) }, modifier = Modifier.weight(1f))
            }
        }
        // The lock message is shown above the grid; the grid items also receive `state` and can
        // read the lock themselves.
        state.controlLock?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
        // Four fixed columns; `weight(1f)` lets the grid take the height left after the chips, the
        // favourite button and the error text.
        LazyVerticalGrid(GridCells.Fixed(4), modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Filtered on every recomposition, so changing `category` swaps the grid contents
            // directly.
            val items = ydpEffects.filter { it.category == category }
            // Keys by `kind` so item state follows the effect rather than its position when the
            // category changes.
            items(items.size, key = { items[it].kind }) { index ->
                YdpEffectItem(items, index, pending, scope, session, selected, holdUntil, state)
            }
        }
        // Shown only once an effect is selected. The label switches to the saved wording when the
        // selected kind equals the last kind saved from this panel.
        if (selected.value.isNotBlank()) { TextButton(onClick = { saveFavoriteAction(saveFavorite, selected, saved) }) { Text(if (selected.value == saved.value) "已收藏当前特效" else "收藏当前特效") } }
        if (state.error.isNotBlank()) Text(state.error, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
    }
}

// Small state accessors for the effect panel and the handlers that choose a category and save a favourite effect.
fun effectPanelState(state: State<YdpState>) = state.value
/**
 * Thin readers and writers over the panel's state holders, so helpers outside the composable can
 * read and change the same values the UI observes.
 */
private fun effectPanelCategory(categoryState: MutableState<String>) = categoryState.value
private fun setEffectPanelCategory(categoryState: MutableState<String>, value: String) {
    categoryState.value = value
}
fun effectPanelPending(pendingState: MutableState<String>) = pendingState.value
fun setEffectPanelPending(pendingState: MutableState<String>, value: String) {
    pendingState.value = value
}
fun effectPanelSelected(selectedState: MutableState<String>) = selectedState.value
fun setEffectPanelSelected(selectedState: MutableState<String>, value: String) {
    selectedState.value = value
}
private fun effectPanelHoldUntil(holdUntilState: MutableLongState) = holdUntilState.longValue
fun setEffectPanelHoldUntil(holdUntilState: MutableLongState, value: Long) {
    holdUntilState.longValue = value
}
private fun effectPanelSaved(savedState: MutableState<String>) = savedState.value
private fun setEffectPanelSaved(savedState: MutableState<String>, value: String) {
    savedState.value = value
}
/**
 * Sets the chip category through the same setter the wrappers use.
 */
private fun selectCategoryAction(title: String, categoryState: MutableState<String>) {
    setEffectPanelCategory(categoryState, title)
}
private fun saveFavoriteAction(
    saveFavorite: (String, String) -> Unit,
    selectedState: MutableState<String>,
    savedState: MutableState<String>
) {
    // Resolves the display title by kind. An unknown kind is saved under its raw kind string as
    // the name.
    val effect = ydpEffects.firstOrNull { it.kind == effectPanelSelected(selectedState) }
    val name = effect?.title ?: effectPanelSelected(selectedState)
    // The favourite action receives the name and the kind. Recording the kind in `savedState`
    // afterwards is what flips the button label.
    saveFavorite(name, effectPanelSelected(selectedState))
    setEffectPanelSaved(savedState, effectPanelSelected(selectedState))
}

// The rhythm (sound-control) panel composable.
// It reads the audio section of the session state, keeps the chosen effect, sensitivity
// and hold time, and lays out the effect buttons, the sensitivity slider and the status text.

@Composable
fun YdpRhythmPanel(session: YdpSession) {
    val state by session.state.collectAsState()
    // Read once per recomposition from the latest collected state; a missing section yields
    // whatever `section` returns for it.
    val section = state.section("audio")
    val scope = rememberCoroutineScope()
    val pending = remember(session) { mutableStateOf(false) }
    val chosen = remember(session) { mutableStateOf("") }
    val holdUntil = remember(session) { mutableLongStateOf(0L) }
    // Builds the set of effect kinds the firmware reports. A missing array gives an empty set,
    // which disables every effect button and shows the firmware notice.
    val supported = section.optJSONArray("supported_effects")
        ?.let { array -> (0 until array.length()).map { array.optString(it) }.toSet() }
        ?: emptySet()
    // 65 is used only until the device reports a sensitivity in 1..100.
    val sensitivity = remember(session) { mutableFloatStateOf(65f) }
    // Set while the slider is dragged, so device reports do not fight the user's thumb position.
    val sensitivityEditing = remember { mutableStateOf(false) }

    // Syncs the slider from the device unless the user is dragging it, and waits out the
    // hold time before reflecting the device's current effect.
    LaunchedEffect(section.toString(), holdUntil.value) {
        // Only numeric values in 1..100 are adopted. For example, 0, 150 or a string leave the
        // slider where it is.
        if (!sensitivityEditing.value) {
            (section.opt("sensitivity") as? Number)
                ?.toFloat()
                ?.takeIf { it in 1f..100f }
                ?.let { sensitivity.floatValue = it }
        }
        // The same hold logic as the effect panel: the device's effect is not shown until the hold
        // time passes.
        delay((holdUntil.longValue - SystemClock.elapsedRealtime()).coerceAtLeast(0L))
        // "enabled" must be the boolean true. Disabled audio, or a missing value, clears the
        // selection so no button shows as chosen.
        chosen.value = if (section.opt("enabled") == true) section.optString("effect") else ""
    }
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("声控与律动", color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Text(
                "跟随现场声音",
                color = muted,
                fontSize = 12.sp,
                lineHeight = 14.sp,
            )
            // Live microphone ("raw") and envelope values are printed as the device sends them,
            // with a dash when a key is absent.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                listOf(
                    "麦克风" to (section.opt("raw") ?: "—").toString(),
                    "音频" to (section.opt("envelope") ?: "—").toString(),
                ).forEach { (label, value) ->
                    Column(
                        modifier = Modifier
                            .widthIn(min = 58.dp)
                            .height(34.dp)
                            .clip(RoundedCornerShape(17.dp))
                            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.11f))
                            .padding(horizontal = 9.dp, vertical = 3.dp),
                    ) {
                        Text(
                            label,
                            color = muted,
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 11.sp,
                        )
                        Text(
                            value,
                            color = ink,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 13.sp,
                        )
                    }
                }
            }
            // Five effects in pairs give rows of 2, 2 and 1.
            ydpAudioEffects.chunked(2).forEach { row ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // A button is enabled only if the firmware lists its kind, no control lock is
                    // active, and no rhythm request is in flight.
                    row.forEach { effect ->
                        val enabled =
                            effect.kind in supported &&
                                state.controlLock == null &&
                                !pending.value
                        OutlinedButton(
                            onClick = {
                                rhythmPanelSendClick(scope, pending, session, effect, chosen, holdUntil)
                            },
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = 148.dp),
                            enabled = enabled,
                            shape = RoundedCornerShape(18.dp),
                            colors = ButtonDefaults.outlinedButtonColors(
                                containerColor =
                                    if (chosen.value == effect.kind) {
                                        // The chosen effect gets the primary colour with white
                                        // content; the others get the translucent surface with
                                        // `ink` content.
                                        MaterialTheme.colorScheme.primary.copy(alpha = 0.82f)
                                    } else {
                                        MaterialTheme.colorScheme.surface.copy(alpha = 0.7f)
                                    },
                                contentColor = if (chosen.value == effect.kind) Color.White else ink,
                            ),
                            border = BorderStroke(1.dp, Color.White.copy(alpha = 0.6f)),
                            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 11.dp),
                        ) {
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(7.dp),
                            ) {
                                Box(modifier = Modifier.size(76.dp), contentAlignment = Alignment.TopStart) {
                                    Image(
                                        painterResource(effect.image),
                                        null,
                                        Modifier
                                            .fillMaxSize()
                                            .clip(RoundedCornerShape(18.dp)),
                                    )
                                    // The check mark over the artwork is a second cue for the
                                    // chosen effect besides the container colour.
                                    if (chosen.value == effect.kind) {
                                        Text(
                                            "✓",
                                            Modifier
                                                .align(Alignment.TopEnd)
                                                .padding(5.dp),
                                            color = Color.White,
                                            fontSize = 18.sp,
                                            fontWeight = FontWeight.Bold,
                                        )
                                    }
                                }
                                Text(
                                    effect.title,
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.Bold,
                                    lineHeight = 18.sp,
                                    maxLines = 1,
                                )
                                // Unsupported effects replace their description with the firmware
                                // notice, while still showing title and artwork.
                                Text(
                                    if (effect.kind in supported) {
                                        effect.detail
                                    } else {
                                        "当前固件暂不可用"
                                    },
                                    modifier = Modifier.heightIn(min = 28.dp),
                                    fontSize = 11.sp,
                                    textAlign = TextAlign.Center,
                                    lineHeight = 14.sp,
                                    maxLines = 2,
                                )
                            }
                        }
                    }
                    // A lone last button would stretch to full width; the spacer keeps it at half
                    // width like the others.
                    if (row.size == 1) Spacer(Modifier.weight(1f))
                }
            }
            // Shown when the device reported no supported effects at all, including when the array
            // is missing.
            if (supported.isEmpty()) {
                Text(
                    "当前固件暂不支持五种声控效果，请先完成应援棒固件更新。",
                    fontSize = 12.sp,
                )
            }
            state.controlLock?.let {
                Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
            }
            if (state.error.isNotBlank()) {
                Text(state.error, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
            }
        }
        Surface(
            shape = RoundedCornerShape(14.dp),
            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.72f),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.16f)),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "☷",
                        color = ink,
                        fontSize = 17.sp,
                    )
                    Text(
                        "麦克风灵敏度",
                        Modifier.weight(1f),
                        color = ink,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // Shows the rounded slider value, for example 64.6 as "65".
                    Text(
                        sensitivity.floatValue.roundToInt().toString(),
                        color = ink.copy(alpha = 0.68f),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // The slider is locked while a request is pending or control is locked. Each drag
                // step only updates local state; one write is sent when the drag ends.
                IosSlider(
                    value = sensitivity.floatValue,
                    onValueChange = {
                        sensitivityEditing.value = true
                        sensitivity.floatValue = it
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(30.dp),
                    enabled = state.controlLock == null && !pending.value,
                    valueRange = 1f..100f,
                    onValueChangeFinished = {
                        pending.value = true
                        scope.launch {
                            // Receives the pending and editing flags, so the call that sends the
                            // new sensitivity is also handed the flags that block the slider and
                            // the buttons.
                            applyYdpSensitivity(session, sensitivity, pending, sensitivityEditing)
                        }
                    },
                    activeColor = MaterialTheme.colorScheme.secondary,
                )
            }
        }
    }
}

/**
 * Accessors over the rhythm panel's holders, mirroring the effect panel wrappers.
 */
private fun rhythmPanelState(state: State<YdpState>) = state.value

private fun rhythmPanelPending(pending: MutableState<Boolean>): Boolean = pending.value

fun setRhythmPanelPending(pending: MutableState<Boolean>, value: Boolean) {
    pending.value = value
}

private fun rhythmPanelChosen(chosen: MutableState<String>): String = chosen.value

fun setRhythmPanelChosen(chosen: MutableState<String>, value: String) {
    chosen.value = value
}

private fun rhythmPanelHold(hold: MutableLongState): Long = hold.longValue

fun setRhythmPanelHold(hold: MutableLongState, value: Long) {
    hold.longValue = value
}

fun rhythmPanelSensitivity(sensitivity: MutableFloatState): Float = sensitivity.floatValue

private fun setRhythmPanelSensitivity(sensitivity: MutableFloatState, value: Float) {
    sensitivity.floatValue = value
}

private fun rhythmPanelEditingSensitivity(editingSensitivity: MutableState<Boolean>): Boolean =
    editingSensitivity.value

fun setRhythmPanelEditingSensitivity(editingSensitivity: MutableState<Boolean>, value: Boolean) {
    editingSensitivity.value = value
}

/**
 * Sets `pending` before the coroutine starts, so every effect button and the slider are disabled
 * on the very next frame and a second tap cannot start a parallel request.
 */
private fun rhythmPanelSendClick(
    scope: CoroutineScope,
    pending: MutableState<Boolean>,
    session: YdpSession,
    effect: YdpAudioEffect,
    chosen: MutableState<String>,
    hold: MutableLongState,
) {
    pending.value = true
    scope.launch {
        // Receives the chosen, hold and pending holders, so the request can update the selection
        // and the hold time directly.
        rhythmPanelRequest(session, effect, chosen, hold, pending)
    }
}

@Composable
fun YdpRhythmColorConsole(session: YdpSession) {
    val state by session.state.collectAsState()

    // A local function so each call reads the state current at that moment, not a copy captured at
    // first composition.
    fun readPalette(): LightRhythmColorConfig = state.section("audio").readPalette()

    val audio = state.section("audio")
    val effect = audio.optString("effect")
    // Only the boolean true counts as supported; any other value hides the editor handle and
    // disables editing.
    val supported = audio.opt("palette_supported") == true
    val enabled = state.connected && state.ready && supported
        && audio.opt("enabled") == true && effect.isNotBlank() && state.controlLock == null
    // Keyed on session and effect, so switching effects starts from that effect's palette as read
    // from the device and resets editing, busy and errors.
    var draft by remember(session, effect) {
        mutableStateOf(readPalette())
    }
    var editing by remember(session, effect) { mutableStateOf(false) }
    var busy by remember(session, effect) { mutableStateOf(false) }
    // Time of the last successful write; older audio readbacks must not replace the draft.
    var readbackAfter by remember(session, effect) { mutableLongStateOf(0L) }
    var error by remember(session, effect) { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Take the device palette only when the user is not editing and the audio readback is not older than the last write.
    LaunchedEffect(session, effect, state.sectionReadAt["audio"], busy) {
        // For example, with a write finishing at 10 000 and a readback stamped 9 900, the draft is
        // kept; a readback stamped 10 050 replaces it.
        if (!editing && !busy && (state.sectionReadAt["audio"] ?: 0L) >= readbackAfter) {
            draft = readPalette()
        }
    }
    // Dragging only changes the local draft and marks editing; the device is written once, in
    // `onValueFinished`.
    IosRhythmColorPreview(
        config = draft,
        enabled = enabled && !busy,
        onValueChanged = { config ->
            draft = config
            editing = true
        },
        showsHandle = supported,
        onValueFinished = { config ->
            if (enabled && !busy) {
                // Marked busy before launching, so the editor is disabled and a second release is
                // ignored until the write ends.
                busy = true
                error = ""
                scope.launch {
                    runCatching {
                        // The palette is sent as the "set_palette" audio command, built from the
                        // edited config.
                        session.executeAudioCommand("set_palette", audioPaletteData(config))
                        // Taken after the command returns, so only audio reads newer than the
                        // write are adopted.
                        readbackAfter = SystemClock.elapsedRealtime()
                        editing = false
                    }.onFailure { failure ->
                        error = failure.message ?: "点击设置失败"
                    }
                    // Cleared on success and failure alike. This also changes a key of the effect
                    // above, which then reconsiders the draft.
                    busy = false
                }
            } else {
                // When writing is not possible the edit is dropped from the editing flag, so the
                // next device read restores the draft.
                editing = false
            }
        },
    )
    if (error.isNotBlank()) {
        AlertDialog(
            onDismissRequest = { error = "" },
            confirmButton = { TextButton(onClick = { error = "" }) { Text("知道了") } },
            title = { Text("操作失败") },
            text = { Text(error) },
        )
    }
}

/**
 * Fallback colours used when the palette, or one of its keys, is missing or not exactly three
 * numbers.
 */
private const val YdpDefaultPriority = "#F00056"
private const val YdpDefaultSecondary = "#4B00FF"
private const val YdpDefaultHighlight = "#FFFFFF"

/**
 * Reads the audio palette of this state. "custom" must be the boolean true to count as a custom
 * palette.
 */
private fun YdpState.rhythmColorConsolePalette(): LightRhythmColorConfig {
    val palette = section("audio").optJSONObject("palette")
    return LightRhythmColorConfig(
        palette?.opt("custom") == true,
        palette.rgbHex("primary", YdpDefaultPriority),
        palette.rgbHex("secondary", YdpDefaultSecondary),
        palette.rgbHex("highlight", YdpDefaultHighlight),
    )
}

// The audio section's palette as the effect console edits it, read as the fixed-colour console
// reads it.
private fun JSONObject.readPalette(): LightRhythmColorConfig {
    // Same parsing as `rhythmColorConsolePalette`, but on an already extracted audio section.
    val palette = optJSONObject("palette")
    return LightRhythmColorConfig(
        palette?.opt("custom") == true,
        palette.rgbHex("primary", YdpDefaultPriority),
        palette.rgbHex("secondary", YdpDefaultSecondary),
        palette.rgbHex("highlight", YdpDefaultHighlight),
    )
}

private fun JSONObject?.rgbHex(key: String, fallback: String): String {
    // Any length other than 3, a missing key, or a null palette returns the fallback.
    val value = this?.optJSONArray(key)?.takeIf { it.length() == 3 } ?: return fallback
    // Each channel is clamped to 0..255 and printed as two uppercase hex digits. For example,
    // [300, -5, 16] becomes "#FF0010".
    return "#%02X%02X%02X".format(
        value.optInt(0).coerceIn(0, 255),
        value.optInt(1).coerceIn(0, 255),
        value.optInt(2).coerceIn(0, 255),
    )
}

/**
 * An editor for the device-wide rhythm palette. It saves through a write-and-confirm call and
 * reads the section again when the write could not be confirmed.
 */
@Composable
internal fun YdpRhythmFixedColorConsole(session: YdpSession) {
    val scope = rememberCoroutineScope()
    val state by session.state.collectAsState()
    // Editing needs a connected, ready device reporting `isYdp92`, with the session's light write
    // active.
    val canEdit = state.connected && state.ready && state.isYdp92 && session.isLightWriteActive
    // Not keyed on session, so these holders persist for as long as the composable stays in place.
    val draft = remember { mutableStateOf(state.rhythmColorConsolePalette()) }
    val editing = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val readbackAfter = remember { mutableLongStateOf(0L) }
    val error = remember { mutableStateOf("") }
    // Delegates to `draft`, so assigning `currentDraft` updates the holder the editor displays.
    var currentDraft by draft
    // Null until the audio section has been read at least once.
    val lastReadAt = state.sectionReadAt["audio"]

    LaunchedEffect(
        lastReadAt,
        editing.value,
        canEdit,
        readbackAfter.longValue,
    ) {
        // While the user edits on an editable device the draft is kept. Otherwise it follows the
        // latest device palette.
        if (!editing.value || !canEdit) currentDraft = state.rhythmColorConsolePalette()
        // A non-zero `readbackAfter` means a save was not confirmed, so the audio section is read
        // again to learn what the device holds.
        if (canEdit && readbackAfter.longValue != 0L) {
            try {
                withContext(Dispatchers.Default) {
                    session.readSectionAwaitingFreshData("audio")
                }
            } catch (failure: CancellationException) {
                // Rethrown so that a restart of this effect, when a key changes, stops the read
                // instead of reporting it as an error.
                throw failure
            } catch (failure: Exception) {
                error.value = "读取失败：${failure.message.orEmpty().ifBlank { "未知错误" }}"
            }
            // Clearing the key restarts the effect once more. With 0, the read branch is skipped,
            // so the reads do not repeat.
            readbackAfter.longValue = 0L
        }
    }

    // The console offers a single mode and no apply step; saving writes straight to the device.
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
                // Busy blocks saving and further reads; clearing `editing` lets the next readback
                // replace the draft.
                busy.value = true
                error.value = ""
                editing.value = false
                try {
                    withContext(Dispatchers.Default) {
                        session.readSectionAwaitingFreshData("audio")
                    }
                } catch (failure: Exception) {
                    // Any failure becomes a "读取失败：" message, using a placeholder when the message
                    // is blank; busy is cleared in `finally` either way.
                    error.value = "读取失败：${failure.message.orEmpty().ifBlank { "未知错误" }}"
                } finally {
                    busy.value = false
                }
            }
        },
        onApply = {},
        onSave = { next ->
            if (canEdit && !busy.value) {
                // Read at tap time, before the coroutine runs, and passed with the write.
                val selectionRevision = session.controlSelectionRevision
                // Mark busy before the write starts so repeated taps are ignored.
                busy.value = true
                error.value = ""
                editing.value = false
                scope.launch {
                    try {
                        // The editor's accent colour is written as the highlight channel; each hex
                        // string is converted by `hexToRgb`.
                        val result = session.writeRhythmPaletteAwaitingFreshData(
                            primaryRgb = hexToRgb(next.primaryHex),
                            secondaryRgb = hexToRgb(next.secondaryHex),
                            highlightRgb = hexToRgb(next.accentHex),
                            selectionRevision = selectionRevision,
                        )
                        // When the result reports a readback, the draft takes the palette from the
                        // state current at that moment.
                        if (result.readback) {
                            currentDraft = state.rhythmColorConsolePalette()
                        }
                    } catch (failure: Exception) {
                        error.value = failure.message ?: "保存失败"
                        // An unconfirmed write sets a non-zero `readbackAfter`, which triggers the
                        // fresh audio read in the effect above.
                        if (failure is YdpMutationUnconfirmedException) readbackAfter.longValue = System.nanoTime()
                    } finally {
                        busy.value = false
                    }
                }
            }
        }
    )
}

/**
 * Formats the battery level. A "约 " prefix marks an approximate value.
 */
fun YdpState.batteryText(): String {
    // Nothing is estimated until the device is connected and ready and the power section has been
    // read.
    if (!ready || !connected || sectionReadAt["power"] == null) return "待读取"
    val power = section("power")
    val confidence = power.optString("percent_confidence")
    // Only a finite whole number from 0 to 100 is accepted. For example, 57.5 or 120 count as no
    // percent.
    val percent = (power.opt("percent") as? Number)?.toDouble()
        ?.takeIf { it.isFinite() && it in 0.0..100.0 && it % 1.0 == 0.0 }
    // An unknown confidence value, or no valid percent, gives "未知" even when a voltage is present.
    if (confidence !in listOf("", "normal", "low") || percent == null) return "未知"

    val charge = power.optString("charge_state")
    // A blank charge state with low confidence is treated as charging, which subtracts the
    // charging offset below.
    val charging = charge == "charging" || (charge.isBlank() && confidence == "low")
    // A full flag from the hardware or the charge state wins over any voltage estimate.
    if (power.opt("hardware_full") == true || charge == "full") return "100.00%"

    // The filtered voltage must be a whole number of millivolts from 2500 to 5000. Otherwise the
    // reported percent is shown instead.
    val mv = (power.opt("filtered_mv") as? Number)?.toDouble()
        ?.takeIf { it in 2500.0..5000.0 && it % 1.0 == 0.0 }
    return if (mv == null) {
        "${if (charging || confidence == "low") "约 " else ""}${percent.toInt()}%"
    } else {
        // Interpolate the charge level from the voltage curve, compensating for the charging offset.
        val dischargeMv = mv - if (charging) 130 else 0
        // Voltage points and their percentages are paired by index, so both lists must keep the
        // same length and rising order.
        val voltage = listOf(3300.0, 3500.0, 3600.0, 3700.0, 3800.0, 3900.0, 4000.0, 4100.0, 4200.0)
        val table = listOf(0.0, 5.0, 10.0, 25.0, 45.0, 65.0, 80.0, 92.0, 100.0)
        // For example, 3750 mV while not charging finds 3800 at index 4, giving 25 + (3750 − 3700)
        // / 100 × 20 = 35.00%. Charging at 3880 mV subtracts 130 mV and gives the same 35.00%,
        // with the "约 " prefix.
        val upper = voltage.indexOfFirst { dischargeMv <= it }
        // Index 0 means at or below 3300 mV, so 0%. An index of -1 means above 4200 mV, so 100%.
        val interpolated = when (upper) {
            0 -> 0.0
            -1 -> 100.0
            else -> table[upper - 1] + (dischargeMv - voltage[upper - 1]) /
                (voltage[upper] - voltage[upper - 1]) * (table[upper] - table[upper - 1])
        }
        // `Locale.US` keeps the decimal point a dot in every locale.
        val estimate = String.format(Locale.US, "%.2f%%", interpolated)
        "${if (charging || confidence == "low") "约 " else ""}$estimate"
    }
}

/**
 * Wraps the details content and opens the firmware dialog on request; the dialog closes itself
 * through its dismiss callback.
 */
@Composable
fun YdpDeviceDetails(session: YdpSession) {
    val state by session.state.collectAsState()
    // Keyed on session, so the dialog closes when another device is shown.
    var firmwareOpen by remember(session) { mutableStateOf(false) }
    YdpDeviceDetailsContent(
        state = state,
        onRefresh = session::refreshAsync,
        onFirmware = { firmwareOpen = true },
    )
    if (firmwareOpen) YdpFirmwareDialog(session) { firmwareOpen = false }
}

@Composable
fun YdpDeviceDetailsContent(state: YdpState, onRefresh: () -> Unit, onFirmware: () -> Unit) {
    // Each section is read from the current state; values absent from a section fall back to
    // placeholder text below.
    val device = state.section("device")
    val power = state.section("power")
    val light = state.section("light")
    val audio = state.section("audio")
    val input = state.section("input")
    val currentEffectTitle = ydpEffects.firstOrNull { it.kind == light.optString("effect") }?.title
    // Field and audio modes get fixed labels. Manual modes, and unknown modes, show the current
    // effect's title when its kind is in `ydpEffects`.
    val currentLightMode = when (light.optString("mode")) {
        "rf-wsl", "field" -> "场控接管中"
        "audio", "voice" -> "声控律动"
        "romance" -> "罗曼模式"
        "manual", "host-frame" -> currentEffectTitle ?: "手动灯光"
        else -> currentEffectTitle ?: "待设备回传"
    }
    // Checked in order: not ready comes first, and the hardware full flag wins over any
    // "charge_state" value.
    val chargeState = when {
        !state.ready -> "待读取"
        power.opt("hardware_full") == true -> "已充满"
        power.optString("charge_state") == "full" -> "已充满"
        power.optString("charge_state") == "idle" -> "未充电"
        power.optString("charge_state") == "fault" -> "充电异常"
        power.optString("charge_state") == "charging" -> "充电中（电量为估算值）"
        else -> "状态未知"
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        GlassCard {
            Column {
                DeviceDetailsInfo("设备名称", state.name)
                DeviceDetailsInfo("设备序列号", deviceDetailsText(device, "serial", "sn", "serial_number"))
                DeviceDetailsInfo("设备型号", deviceDetailsText(device, "model", "device_model"))
                DeviceDetailsInfo("主控版本", deviceDetailsText(device, "ciu_fw", "main_fw", "main_version"))
                DeviceDetailsInfo("蓝牙版本", deviceDetailsText(device, "esp_fw", "ble_fw", "ble_version"))
                DeviceDetailsInfo("绑定状态", if (state.connected) "已连接当前设备" else "已记录，等待重连")
                DeviceDetailsInfo("当前模式", currentLightMode)
            }
        }
        GlassCard {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // Green only when the battery text is an actual reading; otherwise orange.
                val batteryColor = if (state.ready && state.connected && state.sectionReadAt["power"] != null && state.batteryText() != "未知") {
                    Color(0xFF34C759)
                } else {
                    Color(0xFFFF9500)
                }
                // RSSI is printed as sent with " dBm" appended, and "未回传" when the key is absent.
                val signalText = if (state.ready) {
                    state.section("ble").opt("rssi")?.let { "$it dBm" } ?: "未回传"
                } else {
                    "待读取"
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    DeviceProfileInfoPill("电量", state.batteryText(), "battery", batteryColor, Modifier.weight(1f))
                    DeviceProfileInfoPill("信号", signalText, "signal", MaterialTheme.colorScheme.primary, Modifier.weight(1f))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    DeviceProfileInfoPill("充电状态", chargeState, "bolt", MaterialTheme.colorScheme.primary, Modifier.weight(1f))
                    DeviceProfileInfoPill("当前模式", currentLightMode, "sparkles", MaterialTheme.colorScheme.tertiary, Modifier.weight(1f))
                }
                // A control lock takes priority in the status pill (orange). Otherwise a
                // disconnected device shows red and a connected one shows green with a ready
                // label.
                val lockText = state.controlLock
                val lockColor = when {
                    lockText != null -> Color(0xFFFF9500)
                    !state.connected -> Color(0xFFFF3B30)
                    else -> Color(0xFF34C759)
                }
                Text(
                    lockText ?: "设备已就绪",
                    color = lockColor,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(lockColor.copy(alpha = 0.12f))
                        .heightIn(min = 28.dp)
                        .padding(horizontal = 10.dp, vertical = 5.dp)
                )
                if (state.error.isNotBlank()) Text(state.error, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
            }
        }

        GlassCard {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("状态分组", color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                // Titles are matched to `YdpSession.sections` by index, so this list must keep the
                // same order and at least as many entries.
                val titles = listOf("设备信息", "灯光状态", "声控音频", "电源状态", "输入状态", "桥接状态", "蓝牙状态", "设备设置", "升级状态")
                // "已同步" means the section has been read; "已缓存，等待刷新" means it is cached but not yet
                // read; anything else is shown as not reported.
                YdpSession.sections.forEachIndexed { index, key ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        Text(titles[index], color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Text(
                            when {
                                state.sectionReadAt[key] != null -> "已同步"
                                state.sections[key] != null -> "已缓存，等待刷新"
                                else -> "未回传"
                            },
                            color = ink.copy(alpha = 0.62f),
                            fontSize = 13.sp
                        )
                    }
                }
            }
        }

        GlassCard {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("连接诊断", color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                // Only boolean values map to pressed or idle; anything else counts as not
                // reported.
                val buttonState = when (input.opt("button_pressed")) {
                    true -> "按下中"
                    false -> "空闲"
                    else -> "未回传"
                }
                // The press count is shown as sent, or a dash when absent.
                val buttonCount = input.opt("button_presses")?.toString() ?: "—"
                val audioState = when (audio.opt("enabled")) {
                    true -> if (audio.opt("active") == true) "已启用" else "待输入"
                    false -> "未启用"
                    else -> "未回传"
                }
                // Before the session is ready, the text tells a connection in recovery apart from
                // no connection.
                val bleSignalState = when {
                    !state.ready -> if (state.connected) "连接恢复中" else "未连接"
                    else -> "通道就绪"
                }
                // Diagnostic rows show raw device values with dashes or placeholders for missing
                // keys; the voltage row puts sampled and filtered millivolts side by side.
                listOf(
                    "BLE连接" to bleSignalState,
                    "按键状态" to "$buttonState · $buttonCount 次",
                    "音频状态" to audioState,
                    "Z5颜色" to (input.opt("z5_color")?.toString() ?: "未回传"),
                    "最近灯光码" to "${input.opt("led_frames")?.toString() ?: "—"} 帧",
                    "电池电压" to "采样 ${power.opt("voltage_mv")?.toString() ?: "—"} mV · 滤波 ${power.opt("filtered_mv")?.toString() ?: "—"} mV"
                ).forEach { (name, value) ->
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(name, color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.weight(1f))
                        Text(
                            value,
                            color = ink.copy(alpha = 0.62f),
                            fontSize = 13.sp,
                            textAlign = TextAlign.End,
                            modifier = Modifier.widthIn(max = 210.dp)
                        )
                    }
                }
            }
        }

        GlassCard {
            Column {
                Text("设备参数", color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                // The percent sign is appended even when the sensitivity is missing, giving "—%".
                DeviceDetailsInfo("声控灵敏度", "${audio.opt("sensitivity")?.toString() ?: "—"}%")
                DeviceDetailsInfo("麦克风输入", "${audio.opt("raw")?.toString() ?: "—"}")
                DeviceDetailsInfo("音频幅度", "${audio.opt("envelope")?.toString() ?: "—"}")
                DeviceDetailsInfo("单灯索引", "${light.opt("selected_pixel")?.toString() ?: "未选择"}")
                // Refresh is offered only when the session is ready and not updating; it calls
                // `session.refreshAsync`.
                OutlinedButton(onClick = onRefresh, modifier = Modifier.fillMaxWidth(), enabled = state.ready && !state.updating) { Text("刷新状态") }
                Spacer(Modifier.height(10.dp))
                // The firmware entry is always clickable; during an update its label switches to
                // viewing progress.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .clip(CircleShape)
                        .background(Brush.horizontalGradient(listOf(MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.secondary, MaterialTheme.colorScheme.tertiary)))
                        .clickable(onClick = onFirmware),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        if (state.updating) "查看更新进度" else "固件检查",
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        fontSize = 17.sp
                    )
                }
            }
        }
    }
}

/**
 * Returns the first key's value that is present and not blank, trying keys in order. For example,
 * for serial it tries "serial", then "sn", then "serial_number".
 */
private fun deviceDetailsText(device: JSONObject, vararg keys: String): String {
    for (key in keys) {
        val value = device.opt(key)?.toString()
        // A JSON null prints as the text "null", so that string is skipped like a missing value.
        if (!value.isNullOrBlank() && value != "null") return value
    }
    return "未回传"
}

/**
 * One label and value row for the detail cards.
 */
@Composable
private fun DeviceDetailsInfo(title: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        // The spacer and the value share the remaining width in a 1 : 1.2 ratio, with the value
        // right-aligned.
        Spacer(Modifier.weight(1f))
        Text(
            value,
            color = ink.copy(alpha = 0.62f),
            fontSize = 13.sp,
            textAlign = TextAlign.End,
            modifier = Modifier.weight(1.2f)
        )
    }
}

// First value among the keys that is neither blank nor the literal "null"; otherwise a placeholder.
private fun deviceText(device: JSONObject, vararg keys: String): String {
    // `optString` returns an empty string for a missing key, which the blank check skips.
    keys.forEach { key ->
        device.optString(key).takeIf { it.isNotBlank() && it != "null" }?.let { return it }
    }
    return "待设备回传"
}

// A label and its value side by side in one row.
@Composable
private fun DeviceInfoRow(title: String, value: String) {
    // The title and value split the width 1 : 1.25, with 12 dp between them and the value
    // right-aligned.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 15.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, modifier = Modifier.weight(1f), color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Text(
            value,
            modifier = Modifier.weight(1.25f),
            color = ink.copy(alpha = 0.6f),
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.End,
        )
    }
}
