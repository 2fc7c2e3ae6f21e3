/*
 * Stand-in for the Phosphor icon set for Compose (com.adamglin): the three Regular icons the studio
 * timeline uses, as plain stroked shapes on the set's 256-unit grid. Icon() tints them.
 */
package com.adamglin.phosphoricons.regular

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import com.adamglin.phosphoricons.RegularGroup

private fun strokeIcon(name: String, shape: PathBuilder.() -> Unit): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 256f, 256f).path(
        stroke = SolidColor(Color.Black),
        strokeLineWidth = 16f,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
        pathBuilder = shape,
    ).build()

/** A magnifying glass: a circle of radius 80 around (112, 112) and a handle to the lower right. */
private fun PathBuilder.magnifier() {
    moveTo(192f, 112f)
    arcTo(80f, 80f, 0f, true, true, 32f, 112f)
    arcTo(80f, 80f, 0f, true, true, 192f, 112f)
    moveTo(168.6f, 168.6f)
    lineTo(224f, 224f)
}

private val arrowClockwise by lazy {
    strokeIcon("Regular.ArrowClockwise") {
        // Three quarters of a circle around (128, 128), clockwise from the lower right to the
        // upper right, ending in an arrowhead that points right.
        moveTo(190.2f, 190.2f)
        arcTo(88f, 88f, 0f, true, true, 190.2f, 65.8f)
        lineTo(232f, 104f)
        moveTo(232f, 56f)
        lineTo(232f, 104f)
        lineTo(184f, 104f)
    }
}

private val magnifyingGlassMinus by lazy {
    strokeIcon("Regular.MagnifyingGlassMinus") {
        magnifier()
        moveTo(80f, 112f)
        lineTo(144f, 112f)
    }
}

private val magnifyingGlassPlus by lazy {
    strokeIcon("Regular.MagnifyingGlassPlus") {
        magnifier()
        moveTo(80f, 112f)
        lineTo(144f, 112f)
        moveTo(112f, 80f)
        lineTo(112f, 144f)
    }
}

val RegularGroup.ArrowClockwise: ImageVector
    get() = arrowClockwise

val RegularGroup.MagnifyingGlassMinus: ImageVector
    get() = magnifyingGlassMinus

val RegularGroup.MagnifyingGlassPlus: ImageVector
    get() = magnifyingGlassPlus
