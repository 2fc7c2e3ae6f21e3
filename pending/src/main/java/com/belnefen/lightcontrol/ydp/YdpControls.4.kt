package com.belnefen.lightcontrol.ydp

import android.os.SystemClock
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnefen.lightcontrol.ink
import com.belnefen.lightcontrol.muted
import com.belnefen.lightcontrol.ui.components.IosSlider
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

// The rhythm (sound-control) panel composable.
// It reads the audio section of the session state, keeps the chosen effect, sensitivity
// and hold time, and lays out the effect buttons, the sensitivity slider and the status text.

@Composable
fun YdpRhythmPanel(session: YdpSession) {
    val state by session.state.collectAsState()
    val section = state.section("audio")
    val scope = rememberCoroutineScope()
    // While true, the effect buttons and the slider are disabled. This flag is handed to the send
    // helpers along with the session.
    val pending = remember(session) { mutableStateOf(false) }
    val chosen = remember(session) { mutableStateOf("") }
    // Holds a deadline on the SystemClock.elapsedRealtime() clock, which is monotonic and
    // unaffected by wall-clock changes. 0 means no hold.
    val holdUntil = remember(session) { mutableLongStateOf(0L) }
    // A missing "supported_effects" array gives an empty set. That disables every effect button
    // and shows the firmware notice further down.
    val supported = section.optJSONArray("supported_effects")
        ?.let { array -> (0 until array.length()).map { array.optString(it) }.toSet() }
        ?: emptySet()
    // Starts at 65 until the device reports a valid sensitivity. It is keyed on the session, so a
    // new session resets it.
    val sensitivity = remember(session) { mutableFloatStateOf(65f) }
    // This one has no session key, so an editing flag left set carries over to a new session.
    val sensitivityEditing = remember { mutableStateOf(false) }

    // Syncs the slider from the device unless the user is dragging it, and waits out the
    // hold time before reflecting the device's current effect.
    LaunchedEffect(section.toString(), holdUntil.value) {
        // Device updates are not applied while the user drags the slider, so the thumb does not
        // jump under their finger. Missing, non-numeric or out-of-range values (outside 1..100)
        // leave the slider where it is.
        if (!sensitivityEditing.value) {
            (section.opt("sensitivity") as? Number)
                ?.toFloat()
                ?.takeIf { it in 1f..100f }
                ?.let { sensitivity.floatValue = it }
        }
        // Waits out the rest of the hold. For example, if the hold ends 1500 ms from now, this
        // waits 1500 ms. A deadline already past, or the initial 0, gives no wait. If the section
        // changes during the wait, the effect restarts and works out the remaining time again.
        delay((holdUntil.longValue - SystemClock.elapsedRealtime()).coerceAtLeast(0L))
        // Only a Boolean true for "enabled" counts as on. Any other value, or a missing key,
        // clears the chosen effect.
        chosen.value = if (section.opt("enabled") == true) section.optString("effect") else ""
    }
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The weight lets this scrolling area take the leftover height, which keeps the
        // sensitivity card pinned below it.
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
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Shows a dash when the device has not reported "raw" or "envelope".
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
            // Lays the effects out two per row. Five effects give rows of 2, 2 and 1.
            ydpAudioEffects.chunked(2).forEach { row ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // A button is enabled only when the firmware supports its kind, no control
                    // lock is set and no command is in flight.
                    row.forEach { effect ->
                        val enabled =
                            effect.kind in supported &&
                                state.controlLock == null &&
                                !pending.value
                        OutlinedButton(
                            onClick = {
                                onEffectClick(scope, pending, session, effect, chosen, holdUntil)
                            },
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = 148.dp),
                            enabled = enabled,
                            shape = RoundedCornerShape(18.dp),
                            colors = ButtonDefaults.outlinedButtonColors(
                                containerColor =
                                    if (chosen.value == effect.kind) {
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
                                // Unsupported effects show the firmware notice instead of their
                                // description.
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
                    // Fills the empty half of an odd last row, so a lone button keeps the same
                    // width as the paired ones.
                    if (row.size == 1) Spacer(Modifier.weight(1f))
                }
            }
            // An empty set here covers both a missing array and an empty one from the device.
            if (supported.isEmpty()) {
                Text(
                    "当前固件暂不支持五种声控效果，请先完成应援棒固件更新。",
                    fontSize = 12.sp,
                )
            }
            state.controlLock?.let {
                Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
            }
            // A blank error string is treated as no error.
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
                    Text(
                        sensitivity.floatValue.roundToInt().toString(),
                        color = ink.copy(alpha = 0.68f),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // The value changes locally on every drag step. The device is sent the value only
                // once, when the drag finishes.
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
                            // Pending is set before the launch, so the buttons and slider are
                            // disabled on the very next recomposition rather than after the
                            // coroutine starts.
                            sendSensitivity(session, sensitivity, pending, sensitivityEditing)
                        }
                    },
                    activeColor = MaterialTheme.colorScheme.secondary,
                )
            }
        }
    }
}
