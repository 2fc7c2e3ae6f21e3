/*
 * Builds the transmitter control panel, a three-tab Compose UI for picking colours, running
 * effects and driving music rhythm. Every output goes through TxSession.offer; session.stop and
 * cancelPending end it. Static colours are sent once per action. Phone-generated effects and
 * microphone rhythm are started through session.beginFrames and kept running by LaunchedEffect
 * blocks keyed on the generation flags, so changing a key restarts the loop with fresh values. The
 * shared stopGenerated helper clears both flags before stopping the audio engine and pending
 * offers. The colour wheel maps touch position to hue and saturation and reports six-digit hex
 * strings.
 */
package com.belnefen.lightcontrol.transmitter

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.findViewTreeLifecycleOwner
import com.belnefen.lightcontrol.protocol.LightRgbColor
import com.belnefen.lightcontrol.ui.screens.light.LightRhythmAudioEngine
import com.belnefen.lightcontrol.ui.screens.light.LightRhythmAudioSample
import com.belnefen.lightcontrol.ui.screens.light.LightRhythmStripAlgorithmKind
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Renders nothing when the snapshot has no device. Only the colour is keyed on the device ID, so
 * brightness, speed and tab survive a device change.
 */
@Composable
fun TxControlPanel(
    session: TxSession,
    snapshot: TxSessionState,
    profile: String,
    mask: Int,
    onReadColors: () -> Unit,
) {
    val device = snapshot.device ?: return
    val context = LocalContext.current
    val view = LocalView.current
    var tab by remember { mutableIntStateOf(0) }
    // Keyed on the device ID, so switching to another device reloads the colour from it, while the
    // other remembered values below keep their current settings.
    var color by remember(device.identity.deviceID) { mutableStateOf(device.color) }
    var bright by remember { mutableFloatStateOf(1f) }
    var speed by remember { mutableFloatStateOf(device.speed.toFloat()) }
    // Starts on the first built-in effect other than "static", falling back to "static" when the
    // device lists none.
    var effect by remember {
        mutableStateOf(
            device.effects.firstOrNull { it.id != "static" }?.id
                ?: "static",
        )
    }
    // At most one generator should run: a phone effect ID, or the rhythm flag. Every start path
    // clears the other one.
    var generatedPhoneEffect by remember { mutableStateOf<String?>(null) }
    var generatedRhythm by remember { mutableStateOf(false) }
    var rhythmStrip by remember { mutableStateOf("峰值闪烁") }
    var sample by remember { mutableStateOf(LightRhythmAudioSample.idle()) }
    val rhythmEngine = remember { LightRhythmAudioEngine() }
    // Controls stay disabled while the device is restricted, blocked by policy, or the session
    // reports either kind of busy state.
    val enabled = device.unrestricted && device.policyAllowed && !snapshot.busy && !snapshot.outputBusy
    // The permission result arrives asynchronously, so enabled and beginFrames are checked again
    // before rhythm starts. A denial, or a failed start, leaves an idle sample whose status text
    // is shown in the rhythm tab.
    val micPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted && enabled && session.beginFrames()) {
            generatedPhoneEffect = null
            generatedRhythm = true
        } else {
            sample = LightRhythmAudioSample.idle().copy(
                status = "请允许麦克风权限并确认设备已连接",
            )
        }
    }
    // The flags are cleared before anything else, so a running frame loop fails its while check.
    // session.stop runs only when stopOutput is true and something was generating, and is marked
    // as not user initiated.
    fun stopGenerated(stopOutput: Boolean = true) {
        val wasGenerating = generatedPhoneEffect != null || generatedRhythm
        generatedPhoneEffect = null
        generatedRhythm = false
        rhythmEngine.stop()
        session.cancelPending()
        if (stopOutput && wasGenerating) session.stop(userInitiated = false)
    }
    // Accepts only complete six-digit hex. Generation is stopped without stopping output, because
    // the static colour offered next replaces it. The sent colour is scaled by the brightness
    // slider, while color keeps the unscaled value.
    fun apply(hex: String) {
        if (hex.length != 6) return
        stopGenerated(stopOutput = false)
        color = hex
        session.offer(
            TxPhoneEffects.scaled(hex, bright.toDouble()),
            "static",
            speed.roundToInt(),
            mask,
            profile,
        )
    }

    // Theme colours are read here during composition because MaterialTheme cannot be read inside
    // the coroutine below.
    val effectPrimary = MaterialTheme.colorScheme.primary
    val effectAccent = MaterialTheme.colorScheme.tertiary
    // Relaunches whenever the effect, colour, brightness, speed, profile or mask changes. Each
    // relaunch rebuilds the frames and restarts at frame zero.
    LaunchedEffect(generatedPhoneEffect, color, bright, speed, profile, mask) {
        val kind = generatedPhoneEffect ?: return@LaunchedEffect
        if (!enabled || color.length != 6) return@LaunchedEffect
        // Masking with 0xFFFFFF drops the alpha byte, so "%06X" always yields six digits.
        val primary = "%06X".format(effectPrimary.toArgb() and 0xFFFFFF)
        val accent = "%06X".format(effectAccent.toArgb() and 0xFFFFFF)
        val frames = TxPhoneEffects.frames(kind, color, accent, primary)
        var index = 0
        // Cycles through the frames until the selected effect changes. A rejected offer clears the
        // effect and ends the loop.
        while (generatedPhoneEffect == kind) {
            val frame = frames[index % frames.size]
            val output = TxPhoneEffects.scaled(frame.color, frame.brightness * bright.toDouble())
            if (!session.offer(output, "static", speed.roundToInt(), mask, profile, frame = true)) {
                generatedPhoneEffect = null
                break
            }
            // The wait is the speed interval times the frame's duration factor, and never less
            // than 1 ms. For instance, a 100 ms interval and a factor of 0.5 wait 50 ms.
            delay(((TxPhoneEffects.intervalMs(speed.roundToInt()) * frame.duration)
                .roundToLong()).coerceAtLeast(1))
            index += 1
        }
    }
    // Stops the engine first, so a change to any key restarts it with the new strip mode, colour
    // or brightness instead of running two captures.
    LaunchedEffect(generatedRhythm, rhythmStrip, color, bright, profile, mask) {
        rhythmEngine.stop()
        if (!generatedRhythm || !enabled) return@LaunchedEffect
        // Splits the hex into channel bytes. For example, "FF8800" becomes 0xFF8800, giving red
        // 255, green 136 and blue 0.
        val rgb = color.toLong(16).toInt()
        rhythmEngine.start(
            context = context,
            mode = rhythmStrip,
            baseColor = LightRgbColor((rgb shr 16) and 0xFF, (rgb shr 8) and 0xFF, rgb and 0xFF),
            brightness = (bright * 100).roundToInt(),
            onSample = { sample = it },
            onLightFrame = { frame, level ->
                val audioColor = "%02X%02X%02X".format(frame.red, frame.green, frame.blue)
                if (!session.offer(
                        TxPhoneEffects.scaled(audioColor, level / 100.0),
                        "static",
                        speed.roundToInt(),
                        mask,
                        profile,
                        frame = true,
                    )
                ) {
                    // A rejected frame ends rhythm mode and stops the microphone engine from
                    // inside its own callback.
                    generatedRhythm = false
                    rhythmEngine.stop()
                }
            },
        )
    }
    // Losing permission to send stops generation locally but issues no stop to the device.
    LaunchedEffect(enabled) { if (!enabled) stopGenerated(stopOutput = false) }
    // Registers on the hosting view's lifecycle, so ON_STOP, such as the app leaving the
    // foreground, stops generation and output. Disposal only removes the observer, stops the
    // engine and cancels pending offers; it does not call session.stop.
    DisposableEffect(Unit) {
        val owner = view.findViewTreeLifecycleOwner()
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) stopGenerated()
        }
        owner?.lifecycle?.addObserver(observer)
        onDispose {
            owner?.lifecycle?.removeObserver(observer)
            rhythmEngine.stop()
            session.cancelPending()
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Switching to a different tab stops any generator and its output. Tapping the current
            // tab does nothing.
            listOf("颜色", "特效", "律动").forEachIndexed { index, title ->
                FilterChip(
                    selected = tab == index,
                    onClick = { if (tab != index) { stopGenerated(); tab = index } },
                    label = { Text(title) },
                    modifier = Modifier.weight(1f),
                )
            }
        }
        when (tab) {
            0 -> {
                TxColorWheel(
                    hex = color,
                    enabled = enabled,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    onChange = ::apply,
                )
                // Each slider move resends the current colour at the new brightness. The range 0.1
                // to 1 with 17 steps gives 19 positions, 0.05 apart.
                Text("亮度 ${(bright * 100).roundToInt()}%")
                Slider(
                    value = bright,
                    onValueChange = {
                        bright = it
                        apply(color)
                    },
                    enabled = enabled,
                    valueRange = 0.1f..1f,
                    steps = 17,
                )
                // Saved colours are shown only when the loaded configuration belongs to the
                // current profile. The read button depends only on the busy flag, not on enabled.
                if (device.profileReadWrite) {
                    val config = snapshot.configuration?.takeIf { it.profile == profile }
                    if (config == null) {
                        TextButton(onClick = onReadColors, enabled = !snapshot.busy) { Text("读取设备配色") }
                    } else {
                        // Lays swatches out five per row. A tap sends that swatch through apply.
                        config.colors.chunked(5).forEach { rowColors ->
                            Row(
                                Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                rowColors.forEach { entry ->
                                    Column(
                                        Modifier
                                            .weight(1f)
                                            .clickable(enabled = enabled) { apply(entry.color) },
                                        horizontalAlignment = Alignment.CenterHorizontally,
                                        verticalArrangement = Arrangement.Top,
                                    ) {
                                        Box(
                                            Modifier.size(32.dp).background(
                                                Color(android.graphics.Color.parseColor("#${entry.color}")),
                                                CircleShape,
                                            ),
                                        )
                                        Text(entry.name, fontSize = 11.sp, maxLines = 1)
                                    }
                                }
                                // Pads the last row with empty weighted slots so its swatches keep
                                // the width of full rows. Seven colours give rows of 5 and 2, and
                                // the second row gets 3 spacers.
                                repeat(5 - rowColors.size) { Spacer(Modifier.weight(1f)) }
                            }
                        }
                    }
                    Text("颜色与快捷键在设备内配置中修改。", fontSize = 12.sp)
                } else {
                    Row(
                        Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        listOf("FF0000", "FF8800", "FFFF00", "00FF00", "00FFFF", "0000FF", "8B5CF6", "FFFFFF").forEach { hex ->
                            Box(
                                Modifier
                                    .size(38.dp)
                                    .background(Color(android.graphics.Color.parseColor("#$hex")), CircleShape)
                                    .clickable(enabled = enabled) { apply(hex) },
                            )
                        }
                    }
                }
                // Typing only edits the draft, and nothing is sent until the button. Input is
                // uppercased, filtered to hex digits and cut to six, so "a1b2zz3" becomes "A1B23".
                OutlinedTextField(
                    value = color,
                    onValueChange = { color = it.uppercase().filter { ch -> ch in "0123456789ABCDEF" }.take(6) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text("向量") },
                )
                Button(onClick = { apply(color) }, enabled = enabled && color.length == 6) {
                    Text("发送颜色")
                }
            }
            1 -> {
                Text("手机生成效果", fontWeight = FontWeight.Bold)
                // Shows three effect chips per row. Choosing one needs beginFrames to succeed; it
                // then turns rhythm off and sets the ID that drives the frame loop above.
                TxPhoneEffects.kinds.entries.chunked(3).forEach { rowEffects ->
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        rowEffects.forEach { (id, title) ->
                            FilterChip(
                                selected = generatedPhoneEffect == id,
                                onClick = {
                                    if (session.beginFrames()) {
                                        generatedRhythm = false
                                        rhythmEngine.stop()
                                        generatedPhoneEffect = id
                                    }
                                },
                                label = { Text(title) },
                                modifier = Modifier.weight(1f),
                                enabled = enabled && color.length == 6,
                            )
                        }
                    }
                }
                // Speed is continuous from 1 to 100 and rounded where it is used. Moving it
                // restarts a running phone effect because speed is a key of that loop.
                Text("速度 ${speed.roundToInt()}")
                Slider(
                    value = speed,
                    onValueChange = { speed = it },
                    enabled = enabled,
                    valueRange = 1f..100f,
                )
                HorizontalDivider()
                Text("发射器内置效果", fontWeight = FontWeight.Bold)
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Choosing a built-in effect only records it. Nothing is sent until the button
                    // below.
                    device.effects.filter { it.id != "static" }.forEach { item ->
                        FilterChip(
                            selected = effect == item.id,
                            onClick = { effect = item.id },
                            label = { Text(item.displayName) },
                            enabled = enabled,
                        )
                    }
                }
                Text(
                    if (device.effectMask) "内置特效作用于已选择的灯区。" else "当前固件内置特效作用于全部灯区。",
                    fontSize = 12.sp,
                )
                // Effects listed in TxConfiguration.FIXED_IDS hide the wheel, but the current
                // colour is still included in the offer.
                if (effect in TxConfiguration.FIXED_IDS) {
                    Text("使用设备保存的固定颜色")
                } else {
                    // In this tab the wheel only updates the colour, unlike the colour tab where
                    // each change is sent at once.
                    TxColorWheel(
                        hex = color,
                        enabled = enabled,
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        onChange = { color = it },
                    )
                }
                // Sends the raw colour with the chosen effect ID, without brightness scaling,
                // after stopping any generator locally.
                Button(
                    onClick = {
                        stopGenerated(stopOutput = false)
                        session.offer(color, effect, speed.roundToInt(), mask, profile)
                    },
                    enabled = enabled && color.length == 6,
                ) { Text("发送发射器特效") }
            }
            2 -> {
                // Acts as a toggle. When stopping, stopGenerated also stops output. When starting,
                // it needs the microphone permission, and a missing permission hands off to the
                // launcher whose callback finishes the start.
                Button(
                    onClick = {
                        if (generatedRhythm) {
                            stopGenerated()
                            return@Button
                        }
                        val granted = context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
                            PackageManager.PERMISSION_GRANTED
                        if (granted) {
                            if (session.beginFrames()) {
                                generatedPhoneEffect = null
                                generatedRhythm = true
                            }
                        } else {
                            micPermission.launch(Manifest.permission.RECORD_AUDIO)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = enabled && color.length == 6,
                ) { Text(if (generatedRhythm) "停止手机律动" else "开始手机律动") }
                Text("使用手机麦克风分析环境音乐，按选择的灯区输出。", fontSize = 12.sp)
                Text(sample.status, fontSize = 12.sp)
                // The selected algorithm is stored and passed to the engine as its title string.
                // Changing it restarts running rhythm through the effect key.
                LightRhythmStripAlgorithmKind.entries.chunked(3).forEach { rowKinds ->
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        rowKinds.forEach { kind ->
                            FilterChip(
                                selected = rhythmStrip == kind.title,
                                onClick = { rhythmStrip = kind.title },
                                label = { Text(kind.title, fontSize = 11.sp) },
                                modifier = Modifier.weight(1f),
                                enabled = enabled,
                            )
                        }
                    }
                }
                Text("亮度 ${(bright * 100).roundToInt()}%")
                // Only updates brightness here. A running rhythm engine restarts because bright is
                // one of its keys, and nothing is resent directly.
                Slider(
                    value = bright,
                    onValueChange = { bright = it },
                    enabled = enabled,
                    valueRange = 0.1f..1f,
                    steps = 17,
                )
            }
        }
        // Always clickable. Generation is cleared without its own stop, so the device gets a
        // single stop call, made here with default arguments.
        Button(
            onClick = { stopGenerated(stopOutput = false); session.stop() },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
        ) { Text("停止") }
    }
}

/**
 * Draws a hue and saturation wheel with a marker for the current colour. While enabled, taps and
 * drags report new hex colours through onChange.
 */
@Composable
private fun TxColorWheel(
    hex: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onChange: (String) -> Unit,
) {
    val stops = listOf(
        Color.Red, Color.Yellow, Color.Green, Color.Cyan, Color.Blue, Color.Magenta, Color.Red,
    )
    // Gesture blocks are keyed only on enabled, so this keeps them calling the latest onChange
    // without restarting detection on every recomposition.
    val currentOnChange by rememberUpdatedState(onChange)
    Canvas(
        modifier
            .size(180.dp)
            .semantics { contentDescription = "发射器色轮" }
            .pointerInput(enabled) {
                // When disabled, the block returns at once and the canvas ignores touches. Taps
                // and drags need separate pointerInput modifiers because each detector suspends
                // for as long as it runs.
                if (enabled) detectTapGestures { point ->
                    chooseColor(currentOnChange, point, size.width.toFloat())
                }
            }
            .pointerInput(enabled) {
                if (enabled) detectDragGestures(
                    onDragStart = { point ->
                        chooseColor(currentOnChange, point, size.width.toFloat())
                    },
                    onDrag = { change, _ ->
                        change.consume()
                        chooseColor(currentOnChange, change.position, size.width.toFloat())
                    },
                )
            },
    ) {
        // Six stops spaced 60° apart, starting and ending with red, follow the HSV hue circle
        // clockwise from the right. This matches the downward y axis used by chooseColor and the
        // marker below.
        drawCircle(Brush.sweepGradient(stops))
        // The white-to-transparent overlay makes the centre white, matching saturation 0.
        drawCircle(Brush.radialGradient(listOf(Color.White, Color.Transparent)))
        // The marker is drawn only for a complete hex value, at the colour's hue angle. Full
        // saturation places it at 94% of the radius, and value is ignored.
        if (hex.length == 6) {
            val hsv = FloatArray(3)
            android.graphics.Color.colorToHSV(android.graphics.Color.parseColor("#$hex"), hsv)
            val theta = hsv[0] * PI / 180.0
            val radius = hsv[1] * (size.width / 2f) * 0.94f
            val point = Offset(
                center.x + cos(theta).toFloat() * radius,
                center.y + sin(theta).toFloat() * radius,
            )
            drawCircle(
                color = Color.Black.copy(alpha = 0.5f),
                radius = 14.dp.toPx(),
                center = point,
                style = Stroke(3.dp.toPx()),
            )
            drawCircle(
                color = Color.White,
                radius = 12.dp.toPx(),
                center = point,
                style = Stroke(2.dp.toPx()),
            )
        }
    }
}

// Angle around the centre gives the hue, distance from the centre gives the saturation.
private fun chooseColor(onChange: (String) -> Unit, point: Offset, width: Float) {
    // Offsets are taken from the centre of a square canvas, so width serves for both axes.
    val x = point.x - width / 2f
    val y = point.y - width / 2f
    val radius = width / 2f
    // Touches outside the circle are clamped to full saturation.
    val saturation = (sqrt(x * x + y * y) / radius).coerceIn(0f, 1f)
    // atan2 gives -180° to 180°, and adding 360 before the modulo maps it to 0 to 360. A touch at
    // the right edge gives hue 0 and "FF0000", the left edge gives hue 180 and "00FFFF", and the
    // centre gives "FFFFFF".
    val hue = ((atan2(y, x) * 180.0 / PI + 360.0) % 360.0).toFloat()
    // Value is fixed at 1, so the wheel never picks darker colours. Brightness is applied
    // separately by the slider.
    onChange(
        "%06X".format(
            android.graphics.Color.HSVToColor(floatArrayOf(hue, saturation, 1f)) and 0xFFFFFF,
        ),
    )
}
