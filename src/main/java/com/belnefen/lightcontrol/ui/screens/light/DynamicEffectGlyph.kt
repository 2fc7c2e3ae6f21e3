/*
 * Draws a small animated icon for a light effect on a Canvas, choosing one of five drawings by the
 * kind string, with any other kind drawn as a sine wave. While active, a frame loop writes elapsed
 * seconds, wrapped at 120, into a remembered phase state. The Canvas reads that state, so each
 * write redraws it. When inactive the loop stops, phase keeps its last value, and the drawings
 * switch to fixed sizes or slowed motion.
 */
package com.belnefen.lightcontrol.ui.screens.light

import androidx.compose.foundation.Canvas
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.withFrameNanos
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun DynamicEffectGlyph(kind: String, color: Color, active: Boolean, modifier: Modifier) {
    val phase = remember { mutableFloatStateOf(0f) }
    // Keyed on active, so toggling it cancels the running loop; when false the relaunched effect
    // returns at once and phase stops advancing.
    LaunchedEffect(active) {
        if (!active) return@LaunchedEffect
        while (true) {
            // Frame time is in nanoseconds, so a frame at 125.5 s gives phase 5.5.
            withFrameNanos { nanos ->
                phase.floatValue = ((nanos / 1E9) % 120).toFloat()
            }
        }
    }
    val pink = MaterialTheme.colorScheme.tertiary
    val purple = MaterialTheme.colorScheme.primary
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        val r = minOf(w, h) / 2f
        // Maps the sine to 0..1, one full cycle per unit of phase.
        val p = (sin(phase.floatValue * 2f * PI).toFloat() + 1f) / 2f
        when (kind) {
            "breath" -> {
                // At p = 0.5 the fill has alpha 0.73 and radius 0.83r.
                drawCircle(color.copy(alpha = if (active) 0.62f + p * 0.22f else 0.32f), radius = r * if (active) 0.72f + p * 0.22f else 0.82f)
                drawCircle(color.copy(alpha = 0.42f), radius = r * if (active) 1f + p * 0.16f else 1f, style = Stroke(2.dp.toPx()))
            }
            "flash" -> {
                val path = Path().apply {
                    moveTo(w * 0.59f, h * 0.02f); lineTo(w * 0.24f, h * 0.55f)
                    lineTo(w * 0.48f, h * 0.55f); lineTo(w * 0.39f, h * 0.98f)
                    lineTo(w * 0.78f, h * 0.38f); lineTo(w * 0.53f, h * 0.38f); close()
                }
                // The integer part of phase*5 changes every 0.2 units, so the bolt alternates
                // white and color at that rate.
                drawPath(path, if (active && ((phase.floatValue * 5f).toInt() % 2 == 0)) Color.White else color)
            }
            "meteor" -> {
                repeat(3) { i ->
                    val offset = if (active) ((phase.floatValue * 30f + i * 12f) % 44f) else i * 7f
                    val start = center + Offset((offset - if (active) 22f else 7f).dp.toPx(), (i * 8f - 8f).dp.toPx())
                    // Each streak is tilted 24 degrees counter-clockwise about its own midpoint.
                    rotate(-24f, start) {
                        drawLine(
                            brush = Brush.horizontalGradient(listOf(Color.White.copy(alpha = 0.92f), color.copy(alpha = 0.18f))),
                            start = start - Offset(12.dp.toPx(), 0f), end = start + Offset(12.dp.toPx(), 0f),
                            strokeWidth = 5.dp.toPx(), cap = StrokeCap.Round
                        )
                    }
                }
            }
            "gradient" -> {
                // Spins the sweep gradient 90 degrees per unit of phase.
                val angle = if (active) phase.floatValue * 90f else 0f
                rotate(angle, center) {
                    drawCircle(Brush.sweepGradient(listOf(color, pink, purple, color)), radius = r)
                }
                drawCircle(Color.White.copy(alpha = 0.65f), radius = r, style = Stroke(2.dp.toPx()))
            }
            "galaxy" -> {
                repeat(7) { i ->
                    val theta = phase.floatValue * (if (active) 1.2f else 0.1f) + i
                    val dist = (5f + i * 2f).dp.toPx()
                    // X and y use different speeds and index offsets (i versus 2i), so dots move
                    // on loops dist wide and (4+i) dp tall.
                    val point = center + Offset(cos(theta) * dist, sin(phase.floatValue * (if (active) 1f else 0.1f) + i * 2) * (4f + i).dp.toPx())
                    // Radii cycle through 1.5, 2 and 2.5 dp.
                    drawCircle(if (i % 2 == 0) Color.White.copy(alpha = 0.92f) else color.copy(alpha = 0.82f), radius = (3f + i % 3f).dp.toPx() / 2f, center = point)
                }
                // Alternating tips at 0.65r and inner corners at 0.2r form a four-pointed star.
                val star = Path().apply {
                    moveTo(center.x, center.y - r * 0.65f); lineTo(center.x + r * 0.2f, center.y - r * 0.2f)
                    lineTo(center.x + r * 0.65f, center.y); lineTo(center.x + r * 0.2f, center.y + r * 0.2f)
                    lineTo(center.x, center.y + r * 0.65f); lineTo(center.x - r * 0.2f, center.y + r * 0.2f)
                    lineTo(center.x - r * 0.65f, center.y); lineTo(center.x - r * 0.2f, center.y - r * 0.2f); close()
                }
                drawPath(star, color)
            }
            else -> {
                val path = Path()
                // 35 points span x from 0 to w, with y swinging 0.4h around the middle.
                for (i in 0..34) {
                    val x = i * w / 34f
                    val y = h / 2f + sin(i * 0.42f + phase.floatValue * if (active) 5f else 0.4f) * h * 0.4f
                    if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                drawPath(path, color, style = Stroke(3.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
        }
    }
}
