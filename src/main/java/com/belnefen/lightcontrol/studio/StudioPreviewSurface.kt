/*
 * Supplies Compose pieces for a studio preview screen: a rounded card container, a small and a
 * large action button, a millisecond time formatter and a canvas-drawn icon set. Both buttons draw
 * their leading icon through StudioSymbol. StudioSymbol picks a shape by string key, scales
 * coordinates from a 24-unit grid to the canvas and draws through two private helpers that fix
 * stroke width and caps. An unknown key draws nothing. None of these functions hold state; clicks
 * go straight to the caller's lambda.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.Canvas
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

// Tappable action button with an optional leading symbol.
@Composable
fun StudioPreviewAction(title: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit, symbol: String? = null) {
    // The translucent primary fill comes from the modifier chain, after the 40dp minimum height,
    // so it covers the button's full bounds behind the label.
    TextButton(onClick = onClick, modifier = modifier.heightIn(min = 40.dp).background(MaterialTheme.colorScheme.primary.copy(alpha = 0.08f), RoundedCornerShape(14.dp)), enabled = enabled, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp)) {
        // Tinting with LocalContentColor makes the icon follow the TextButton's content color,
        // including its dimmed disabled color.
        if (symbol != null) { StudioSymbol(kind = symbol, tint = LocalContentColor.current, modifier = Modifier.size(15.dp)); Spacer(Modifier.width(4.dp)) }
        Text(title, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}
/**
 * Wraps the caller's content in a rounded translucent surface; the content runs in ColumnScope, so
 * children are stacked, left-aligned and spaced 7dp apart.
 */
@Composable
internal fun StudioPreviewCard(content: @Composable ColumnScope.() -> Unit) {
    Surface(shape = RoundedCornerShape(24.dp), color = MaterialTheme.colorScheme.surface.copy(alpha = 0.72f), border = BorderStroke(1.dp, MaterialTheme.colorScheme.surface.copy(alpha = 0.85f))) { Column(Modifier.fillMaxWidth().padding(13.dp), verticalArrangement = Arrangement.spacedBy(7.dp), horizontalAlignment = Alignment.Start, content = content) }
}
// Formats milliseconds as mm:ss, optionally followed by tenths of a second.
fun studioDisplayTime(ms: Int, tenths: Boolean = false): String { val s = String.format("%02d:%02d", ms / 60_000, (ms / 1000) % 60); return s + if (tenths) ".${(ms / 100) % 10}" else "" }

/**
 * The button's own container is transparent in both states so that the gradient drawn by the
 * modifier shows through, and clip runs before background so the gradient stays inside the 20dp
 * corners.
 */
@Composable
fun StudioPrimaryAction(title: String, symbol: String, enabled: Boolean, onClick: () -> Unit) {
    // Disabled fades both gradient stops, 1 to 0.4 and 0.72 to 0.25, which is the only visual sign
    // of the disabled state because the icon and text stay white.
    val tint = MaterialTheme.colorScheme.primary
    Button(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(20.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = androidx.compose.ui.graphics.Color.Transparent,
            disabledContainerColor = Color.Transparent
        ),
        contentPadding = PaddingValues(0.dp),
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 54.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(
                Brush.linearGradient(
                    listOf(
                        tint.copy(alpha = if (enabled) 1f else 0.4f),
                        tint.copy(alpha = if (enabled) 0.72f else 0.25f)
                    )
                )
            )
    ) {
        // Supplies the inner spacing, since the button's contentPadding is zeroed so the gradient
        // reaches the edges.
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(9.dp)
        ) {
            StudioSymbol(symbol, Color.White)
            Text(title, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

// Draws a named symbol on a canvas from lines and paths laid out on a 24-unit grid,
// with an optional content description.
@Composable
fun StudioSymbol(kind: String, tint: Color, modifier: Modifier = Modifier.size(22.dp), description: String? = null) {
    Canvas(modifier.semantics { if (description != null) this.contentDescription = description }) {
        // s is pixels per grid unit: a 22dp canvas at density 2 is 44px, so s is about 1.83. Using
        // the smaller side keeps the icon square, anchored at the top left.
        val s = size.minDimension / 24f
        when (kind) {
            "pencil" -> {
                // Six points that return to (4,16), outlining the pencil body and tip; the line
                // below marks the band near the top.
                drawSymbolPath(tint, s, 4f, 16f, 16f, 4f, 20f, 8f, 8f, 20f, 3f, 21f, 4f, 16f)
                drawSymbolLine(tint, s, 14f, 6f, 18f, 10f)
            }
            "end" -> {
                // A filled triangle pointing right with a bar at x 20 beyond its tip; "start"
                // below mirrors it with the bar at x 4.
                val arrow = Path().apply {
                    moveTo(5f * s, 5f * s)
                    lineTo(17f * s, 12f * s)
                    lineTo(5f * s, 19f * s)
                    close()
                }
                drawPath(arrow, tint)
                drawSymbolLine(tint, s, 20f, 5f, 20f, 19f)
            }
            "start" -> {
                val arrow = Path().apply {
                    moveTo(19f * s, 5f * s)
                    lineTo(7f * s, 12f * s)
                    lineTo(19f * s, 19f * s)
                    close()
                }
                drawPath(arrow, tint)
                drawSymbolLine(tint, s, 4f, 5f, 4f, 19f)
            }
            "back" -> drawSymbolPath(tint, s, 15f, 4f, 7f, 12f, 15f, 20f)
            "back10", "refresh", "forward10" -> {
                // Only back10 runs counter-clockwise; refresh and forward10 share the clockwise
                // arc and arrowhead.
                val back = kind == "back10"
                // Angles run clockwise from 3 o'clock. Forward spans -25 to 260 degrees and back
                // spans 205 down to -80, so each leaves a 75-degree gap at the top right or top
                // left, where the corner below is drawn.
                drawArc(
                    tint,
                    startAngle = if (back) 205f else -25f,
                    sweepAngle = if (back) -285f else 285f,
                    useCenter = false,
                    topLeft = Offset(3f * s, 3f * s),
                    size = androidx.compose.ui.geometry.Size(18f * s, 18f * s),
                    style = Stroke(1.7f * s),
                )
                // A right-angle corner placed in the arc's gap that serves as the arrowhead.
                if (back) drawSymbolPath(tint, s, 3f, 3f, 3f, 8f, 8f, 8f) else drawSymbolPath(tint, s, 16f, 3f, 21f, 3f, 21f, 8f)
                // refresh shares the ring but gets no label.
                if (kind != "refresh") {
                    // The label is drawn with an Android Paint on the native canvas. A new Paint
                    // is built on every draw.
                    drawIntoCanvas { canvas ->
                        val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                            this.color = tint.toArgb()
                            textAlign = android.graphics.Paint.Align.CENTER
                            // Text size scales with s. With center alignment, x 12 centers the
                            // label horizontally, and the baseline at 15.5 places it inside the
                            // ring.
                            textSize = 9f * s
                            typeface = android.graphics.Typeface.create(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD)
                        }
                        canvas.nativeCanvas.drawText("10", 12f * s, 15.5f * s, paint)
                    }
                }
            }
            "flag" -> {
                drawSymbolLine(tint, s, 5f, 3f, 5f, 21f)
                // The pennant's inner vertex at (16,8) cuts the notch into the flag's free edge.
                drawSymbolPath(tint, s, 6f, 4f, 19f, 4f, 16f, 8f, 19f, 12f, 6f, 12f)
            }
            "trash" -> {
                // Lid line, handle, tapered body, then two inner slats.
                drawSymbolLine(tint, s, 4f, 6f, 20f, 6f)
                drawSymbolPath(tint, s, 9f, 5f, 9f, 2f, 15f, 2f, 15f, 5f)
                drawSymbolPath(tint, s, 6f, 7f, 7f, 21f, 17f, 21f, 18f, 7f)
                drawSymbolLine(tint, s, 10f, 10f, 10f, 17f)
                drawSymbolLine(tint, s, 14f, 10f, 14f, 17f)
            }
            "repeat" -> {
                // A rounded box; the path from (8,3) to (21,3) to (21,16) traces the top and right
                // edges of a second box offset up and to the right.
                drawRoundRect(tint, topLeft = Offset(3f * s, 7f * s), size = androidx.compose.ui.geometry.Size(15f * s, 13f * s), cornerRadius = CornerRadius(2f * s), style = Stroke(1.7f * s))
                drawSymbolPath(tint, s, 8f, 3f, 21f, 3f, 21f, 16f)
            }
            "upload" -> {
                // An open-topped tray whose gap at the top lets the upward arrow pass through.
                drawSymbolPath(tint, s, 7f, 9f, 4f, 9f, 4f, 21f, 20f, 21f, 20f, 9f, 17f, 9f)
                drawSymbolLine(tint, s, 12f, 14f, 12f, 2f)
                drawSymbolPath(tint, s, 8f, 6f, 12f, 2f, 16f, 6f)
            }
            "sliders" -> repeat(3) { i ->
                val y = 5f + i * 7f
                // The rows sit at y 5, 12 and 19, with the middle knob at x 15 and the others at x
                // 8. Each track stops 3 units short of the knob, just outside its 2.7-unit ring.
                val knob = if (i == 1) 15f else 8f
                drawSymbolLine(tint, s, 3f, y, knob - 3f, y)
                drawSymbolLine(tint, s, knob + 3f, y, 21f, y)
                drawCircle(tint, radius = 2.7f * s, center = Offset(knob * s, y * s), style = Stroke(1.7f * s))
            }
            "next" -> drawSymbolPath(tint, s, 8f, 4f, 16f, 12f, 8f, 20f)
        }
    }
}

/**
 * Converts grid coordinates to pixels; the 1.8-unit stroke with round caps makes the line reach
 * half a stroke past each endpoint.
 */
private fun DrawScope.drawSymbolLine(color: Color, scale: Float, startX: Float, startY: Float, endX: Float, endY: Float) {
    drawLine(color, Offset(startX * scale, startY * scale), Offset(endX * scale, endY * scale), strokeWidth = 1.8f * scale, cap = StrokeCap.Round)
}

/**
 * Values are read as x,y pairs; the first pair moves and the rest draw lines. The path is never
 * closed, so a closed shape must repeat its first point. Empty input draws nothing, and an odd
 * count leaves a one-value chunk, so point[1] throws.
 */
private fun DrawScope.drawSymbolPath(color: Color, scale: Float, vararg values: Float) {
    val path = Path()
    values.toList().chunked(2).forEachIndexed { index, point ->
        val x = point[0] * scale
        val y = point[1] * scale
        if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    // Round joins soften sharp turns such as the chevron tips drawn for "back" and "next".
    drawPath(path, color, style = Stroke(width = 1.8f * scale, cap = StrokeCap.Round, join = StrokeJoin.Round))
}
