/*
 * Draws a circular hue and saturation picker on a Compose canvas and reports picked colors as
 * "#RRGGBB" strings. The incoming hex is turned into HSV to place a marker. Taps and drags send
 * the touch point and canvas size to pick, which turns them back into a hex string for onColor.
 * onEnd fires after a tap and when a drag ends or is cancelled. When disabled, no input handlers
 * run and the wheel is dimmed and grayed.
 */
package com.belnefen.lightcontrol.ui.screens.light

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

@Composable
fun RhythmColorWheel(
    hex: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onColor: (String) -> Unit,
    onEnd: () -> Unit,
) {
    // A hex that fails to parse falls back to white, whose saturation of zero puts the marker at
    // the center.
    val baseColor = runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrDefault(Color.White)
    val localColor = baseColor
    val hsv = FloatArray(3).also { android.graphics.Color.colorToHSV(localColor.toArgb(), it) }
    // The pointer coroutines restart only when enabled changes, so they read the latest callbacks
    // through this state rather than the ones captured at start.
    val colorChanged by rememberUpdatedState(onColor)
    val colorFinished by rememberUpdatedState(onEnd)
    val markerInk = MaterialTheme.colorScheme.onSurface
    Canvas(
        modifier
            .alpha(if (enabled) 1f else 0.62f)
            .pointerInput(enabled) {
                if (enabled) detectTapGestures(
                    onTap = { pick(colorChanged, it, size.width.toFloat(), size.height.toFloat()); colorFinished() },
                )
            }
            .pointerInput(enabled) {
                if (enabled) detectDragGestures(
                    onDragStart = { pick(colorChanged, it, size.width.toFloat(), size.height.toFloat()) },
                    onDragEnd = { colorFinished() },
                    onDragCancel = { colorFinished() },
                ) { change, _ ->
                    change.consume()
                    pick(colorChanged, change.position, size.width.toFloat(), size.height.toFloat())
                }
            },
    ) {
        // Grayscale by luminance when the wheel is disabled
        fun Color.field(): Color = if (enabled) this else Color(
            red * 0.2126f + green * 0.7152f + blue * 0.0722f,
            red * 0.2126f + green * 0.7152f + blue * 0.0722f,
            red * 0.2126f + green * 0.7152f + blue * 0.0722f,
            alpha,
        )
        drawCircle(
            brush = Brush.sweepGradient(
                listOf(
                    Color.Red, Color.Yellow, Color.Green, Color.Cyan, Color.Blue, Color(0xFFAF52DE), Color.Red,
                ).map { it.field() },
            ),
        )
        drawCircle(
            brush = Brush.radialGradient(listOf(Color.White, Color.Transparent), radius = size.minDimension / 2f),
        )
        drawCircle(markerInk.copy(alpha = .13f), style = Stroke(1.dp.toPx()))
        // Hue 0 points along +x, and canvas y grows downward, so hue rises clockwise; this matches
        // the sweep gradient starting at red and the atan2 in pick.
        val angle = hsv[0] * PI.toFloat() / 180f
        // Uses the same radius as pick, so saturation 1 lands on the rim.
        val distance = hsv[1] * size.minDimension / 2f
        val marker = center + Offset(cos(angle) * distance, sin(angle) * distance)
        drawCircle(if (enabled) localColor else localColor.field(), 6.dp.toPx(), marker)
        drawCircle(Color.White, 6.dp.toPx(), marker, style = Stroke(2.dp.toPx()))
    }
}

// Maps a touch point to hue (angle) and saturation (distance from center) at full brightness
private fun pick(onColor: (String) -> Unit, point: Offset, width: Float, height: Float) {
    val x = point.x - width / 2f
    val y = point.y - height / 2f
    val radius = min(width, height) / 2f
    // atan2 gives -180 to 180 degrees; adding 360 and taking mod 360 maps, for example, -90
    // (straight above center) to 270.
    val hue = ((atan2(y, x) * 180f / PI.toFloat()) + 360f) % 360f
    // Touches outside the circle clamp to the rim. The .08 floor keeps a tap at the exact center
    // from giving pure white; for example, radius 100 and distance 50 give 0.5.
    val saturation = (sqrt(x * x + y * y) / radius).coerceIn(.08f, 1f)
    // Masking drops the alpha byte so %06X prints exactly six digits, for example #FF0000 for red.
    onColor(String.format("#%06X", android.graphics.Color.HSVToColor(floatArrayOf(hue, saturation, 1f)) and 0xFFFFFF))
}
