package com.belnefen.lightcontrol

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke

/** Broadcast glyph: a dot with two arcs on each side, sized by the modifier. */
@Composable
fun PartyWirelessIcon(modifier: Modifier, color: Color) {
    Canvas(modifier) {
        val side = minOf(size.width, size.height)
        val center = Offset(size.width / 2f, size.height / 2f)
        val stroke = Stroke(width = side * 0.08f, cap = StrokeCap.Round)
        drawCircle(color, radius = side * 0.09f, center = center)
        listOf(0.24f, 0.42f).forEach { fraction ->
            val radius = side * fraction
            val topLeft = Offset(center.x - radius, center.y - radius)
            val arc = Size(radius * 2f, radius * 2f)
            // Angles run clockwise from 3 o'clock: 140°..220° is the left arc, -40°..40° the right.
            drawArc(color, 140f, 80f, false, topLeft, arc, style = stroke)
            drawArc(color, -40f, 80f, false, topLeft, arc, style = stroke)
        }
    }
}
