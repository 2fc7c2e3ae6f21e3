/*
 * Draws a fixed set of vector icons into a Compose Canvas, choosing the shapes by the ParityIcon
 * value. Each branch gives coordinates on a 24-unit square grid, and one transform maps that grid
 * onto the canvas, so shapes and stroke widths are both written in grid units. Three private
 * DrawScope helpers keep the branches short: line and roundedPath draw strokes with round caps,
 * sparkle builds a filled four-pointed star, and bare drawPath calls fill. Every shape uses the
 * single tint colour.
 */
package com.belnefen.lightcontrol.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.dp

@Composable
fun ParityIcon(icon: ParityIcon, modifier: Modifier = Modifier, tint: Color) {
    // size(24.dp) comes after the caller's modifier, so a size the caller already fixed bounds it;
    // the code below copes with a non-square result.
    Canvas(modifier = modifier.size(24.dp)) {
        // Icons are drawn on a 24x24 grid, centered and scaled to the smaller side
        val side = minOf(size.width, size.height)
        // Example: a 48x30 canvas gives side 30, scale 1.25, horizontal offset 9 and vertical
        // offset 0, so grid point (24, 24) lands at (39, 30).
        val scale = side / 24f
        val horizontal = (size.width - side) / 2f
        val vertical = (size.height - side) / 2f
        // Translate is applied before scale about the origin, so grid point (x, y) maps to
        // (horizontal + x*scale, vertical + y*scale); the stroke widths below are scaled by the
        // same factor.
        withTransform({
            translate(horizontal, vertical)
            scale(scaleX = scale, scaleY = scale, pivot = Offset.Zero)
        }) {
            when (icon) {
            ParityIcon.TextFormat -> {
                // Round caps reach half the stroke width past each endpoint, so a 2.5 stroke
                // ending at y 18.9 covers up to about 20.15.
                roundedPath(tint, 2.5f) { moveTo(2.3f, 18.9f); lineTo(5.8f, 10.1f); lineTo(9.3f, 18.9f) }
                line(tint, 3.6f, 15.9f, 8.0f, 15.9f, 2.3f)
                roundedPath(tint, 2.7f) { moveTo(12.0f, 18.9f); lineTo(16.5f, 5.1f); lineTo(21.0f, 18.9f) }
                line(tint, 13.6f, 14.9f, 19.4f, 14.9f, 2.5f)
            }
            ParityIcon.Tools -> {
                // drawPath with no style fills the path, and close() adds the last edge of the
                // filled outline.
                drawPath(Path().apply {
                    moveTo(20.7f, 2.5f); lineTo(17.5f, 5.7f); lineTo(15.0f, 5.0f); lineTo(14.3f, 2.5f)
                    cubicTo(10.4f, 3.5f, 10.5f, 7.1f, 12.0f, 9.1f)
                    lineTo(3.1f, 17.5f); cubicTo(0.6f, 20.0f, 4.0f, 23.4f, 6.5f, 20.9f); lineTo(14.9f, 12.0f)
                    cubicTo(19.7f, 14.2f, 23.3f, 9.6f, 21.7f, 6.0f); lineTo(19.1f, 8.6f); lineTo(16.8f, 7.9f)
                    lineTo(16.2f, 5.9f); close()
                }, tint)
                roundedPath(tint, 2.25f) { moveTo(4.6f, 4.6f); lineTo(19.8f, 19.8f) }
                // Two closed subpaths in one Path, both filled.
                drawPath(Path().apply {
                    moveTo(2.1f, 2.6f); lineTo(3.6f, 1.9f); lineTo(7.3f, 5.3f); lineTo(5.3f, 7.3f); lineTo(1.9f, 3.6f); close()
                    moveTo(14.4f, 13.0f); cubicTo(15.2f, 12.4f, 15.9f, 12.7f, 16.5f, 13.3f); lineTo(22.0f, 18.8f)
                    cubicTo(24.0f, 20.8f, 20.8f, 24.0f, 18.8f, 22.0f); lineTo(13.3f, 16.5f); cubicTo(12.7f, 15.9f, 12.4f, 15.2f, 13.0f, 14.4f); close()
                }, tint)
            }
            ParityIcon.MusicList -> {
                line(tint, 2.4f, 6.3f, 10.0f, 6.3f, 1.9f)
                line(tint, 2.4f, 10.0f, 10.0f, 10.0f, 1.9f)
                line(tint, 2.4f, 13.7f, 8.8f, 13.7f, 1.9f)
                drawPath(Path().apply {
                    moveTo(14.0f, 5.3f); lineTo(21.7f, 3.0f); lineTo(21.7f, 7.4f); lineTo(16.0f, 9.1f)
                    lineTo(16.0f, 18.6f); lineTo(14.0f, 18.6f); close()
                }, tint)
                // The oval overlaps the lower-left corner of the filled stem (x 14 to 16, down to
                // y 18.6), so the two read as one shape.
                drawOval(tint, topLeft = Offset(9.8f, 16.6f), size = Size(6.2f, 4.7f))
            }
            ParityIcon.Lightbulb -> {
                drawPath(Path().apply {
                    // close() joins (15.3, 16.7) back to (8.7, 16.7) with a straight bottom edge
                    // under the curved top.
                    moveTo(8.7f, 16.7f); cubicTo(8.5f, 13.4f, 6.6f, 12.5f, 6.6f, 9.5f)
                    cubicTo(6.6f, 2.8f, 17.4f, 2.8f, 17.4f, 9.5f)
                    cubicTo(17.4f, 12.5f, 15.5f, 13.4f, 15.3f, 16.7f)
                    close()
                }, tint)
                line(tint, 9.1f, 18.9f, 14.9f, 18.9f, 1.65f)
                line(tint, 10.2f, 21.2f, 13.8f, 21.2f, 1.65f)
                // Seven short strokes around the filled shape; the pairs mirror each other about x
                // = 12 (x maps to 24 - x) and the top one sits on that line.
                line(tint, 12.0f, 1.0f, 12.0f, 2.1f, 1.7f)
                line(tint, 5.8f, 2.8f, 6.7f, 3.8f, 1.7f)
                line(tint, 18.2f, 2.8f, 17.3f, 3.8f, 1.7f)
                line(tint, 2.8f, 7.4f, 4.2f, 7.8f, 1.7f)
                line(tint, 21.2f, 7.4f, 19.8f, 7.8f, 1.7f)
                line(tint, 3.7f, 13.1f, 4.9f, 12.6f, 1.7f)
                line(tint, 20.3f, 13.1f, 19.1f, 12.6f, 1.7f)
            }
            ParityIcon.Sparkles -> {
                // Stars of radius 8.5, 4.1 and 2.7; the largest spans x 5.6 to 22.6.
                sparkle(tint, 14.1f, 14.3f, 8.5f)
                sparkle(tint, 5.3f, 7.8f, 4.1f)
                sparkle(tint, 12.7f, 3.1f, 2.7f)
            }
            ParityIcon.BookPages -> {
                // Corners are rounded by quadratic curves between the straight edges; the round
                // join smooths the seams between them.
                roundedPath(tint, 2.1f) {
                    moveTo(5.0f, 4.8f); lineTo(16.9f, 2.7f); quadraticBezierTo(18.1f, 2.5f, 18.1f, 3.8f)
                    lineTo(18.1f, 18.9f); quadraticBezierTo(18.1f, 20.0f, 16.8f, 20.2f); lineTo(5.0f, 21.3f)
                    quadraticBezierTo(3.7f, 21.4f, 3.7f, 20.0f); lineTo(3.7f, 6.2f); quadraticBezierTo(3.7f, 5.0f, 5.0f, 4.8f); close()
                }
                // Left open, so round caps finish both ends.
                roundedPath(tint, 2.0f) {
                    moveTo(21.2f, 5.1f); lineTo(21.2f, 19.4f)
                    quadraticBezierTo(21.2f, 22.1f, 18.5f, 22.1f); lineTo(10.0f, 22.1f)
                }
                line(tint, 7.0f, 8.4f, 14.9f, 7.1f, 1.65f)
                line(tint, 7.0f, 11.8f, 14.9f, 10.5f, 1.65f)
                line(tint, 7.0f, 15.2f, 12.5f, 14.3f, 1.65f)
            }
            ParityIcon.PersonCircle -> {
                // With radius 9.4 and a 2.5 stroke the ring reaches 10.65 from the centre, about
                // 1.35 to 22.65, inside the grid.
                drawCircle(tint, radius = 9.4f, center = Offset(12f, 12f), style = Stroke(width = 2.5f))
                drawOval(tint, topLeft = Offset(8.8f, 6.0f), size = Size(6.4f, 7.2f))
                drawPath(Path().apply {
                    moveTo(5.2f, 18.3f); cubicTo(5.6f, 15.6f, 8.7f, 14.1f, 12.0f, 14.1f)
                    cubicTo(15.3f, 14.1f, 18.4f, 15.6f, 18.8f, 18.3f)
                    cubicTo(15.4f, 22.1f, 8.6f, 22.1f, 5.2f, 18.3f)
                    close()
                }, tint)
            }
            ParityIcon.Headphones -> {
                // In Compose 0 degrees points right and angles run clockwise, so starting at 180
                // and sweeping 180 traces the upper half of a circle centred at (12, 11.5) with
                // radius 8.5; its ends at x 3.5 and 20.5 meet the two vertical lines below.
                drawArc(tint, startAngle = 180f, sweepAngle = 180f, useCenter = false, topLeft = Offset(3.5f, 3.0f), size = Size(17.0f, 17.0f), style = Stroke(width = 2.5f, cap = StrokeCap.Round))
                line(tint, 3.5f, 11.4f, 3.5f, 16.4f, 2.5f)
                line(tint, 20.5f, 11.4f, 20.5f, 16.4f, 2.5f)
                // Each filled rectangle is 4.6 wide and covers the lower part of a vertical line;
                // the left one spans x 3.2 to 7.8.
                drawRoundRect(tint, topLeft = Offset(3.2f, 12.1f), size = Size(4.6f, 8.7f), cornerRadius = CornerRadius(2f))
                drawRoundRect(tint, topLeft = Offset(16.2f, 12.1f), size = Size(4.6f, 8.7f), cornerRadius = CornerRadius(2f))
            }
            ParityIcon.Antenna -> {
                // center is used only for the dot; the arc bounds below repeat 12.0 and 10.4
                // literally, so moving the centre means editing both.
                val center = Offset(12.0f, 10.4f); val stroke = 2.0f
                drawCircle(tint, radius = 1.9f, center = center)
                line(tint, 12.0f, 12.2f, 12.0f, 22.0f, 2.15f)
                listOf(5.4f, 9.0f).forEach { radius ->
                    val top = Offset(12.0f - radius, 10.4f - radius)
                    val arcSize = Size(radius * 2f, radius * 2f)
                    // The arcs run from 139 to 221 degrees and from -41 to 41 degrees, each 82
                    // wide and symmetric about the horizontal line through the centre.
                    drawArc(tint, 139f, 82f, false, top, arcSize, style = Stroke(width = stroke, cap = StrokeCap.Round))
                    drawArc(tint, -41f, 82f, false, top, arcSize, style = Stroke(width = stroke, cap = StrokeCap.Round))
                }
            }
            }
        }
    }
}

/**
 * Strokes one segment in grid units; the round cap extends it by width/2 at both ends.
 */
private fun DrawScope.line(tint: Color, x1: Float, y1: Float, x2: Float, y2: Float, width: Float) {
    drawLine(tint, Offset(x1, y1), Offset(x2, y2), strokeWidth = width, cap = StrokeCap.Round)
}

/**
 * Builds a Path from the caller's block and strokes it with round caps and joins; close() inside
 * the block decides whether the outline is a loop.
 */
private fun DrawScope.roundedPath(tint: Color, width: Float, shape: Path.() -> Unit) {
    val path = Path().apply(shape)
    drawPath(path, tint, style = Stroke(width = width, cap = StrokeCap.Round, join = StrokeJoin.Round))
}

/**
 * Builds a filled star whose four tips sit at radius from (x, y), straight up, right, down and
 * left.
 */
private fun DrawScope.sparkle(tint: Color, x: Float, y: Float, radius: Float) {
    // Both control points of each curve share one point, offset neck on each axis from the centre,
    // which pulls the sides inward; radius 8.5 gives neck of about 1.96.
    val neck = radius * 0.23f
    val path = Path().apply {
        moveTo(x, y - radius)
        // The curves go tip to tip (top, right, bottom, left) and end at the first tip, so close()
        // adds no visible edge.
        cubicTo(x + neck, y - neck, x + neck, y - neck, x + radius, y)
        cubicTo(x + neck, y + neck, x + neck, y + neck, x, y + radius)
        cubicTo(x - neck, y + neck, x - neck, y + neck, x - radius, y)
        cubicTo(x - neck, y - neck, x - neck, y - neck, x, y - radius)
        close()
    }
    drawPath(path, tint)
}
