/*
 * Renders the crop area for a home background inside a BoxWithConstraints. When both a bitmap and
 * a HomeBackgroundAsset are present, it shows a white-bordered HomeBackgroundCanvas sized to the
 * given ratio; otherwise it shows a placeholder icon with a title. Edits from the canvas are
 * written straight into the shared assetState. Because Content reads that state, each edit
 * recomposes the box with the new asset.
 */
package com.belnefen.lightcontrol.ui.screens.home

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * ratio is the crop frame's width divided by its height. It must be nonzero, since the frame
 * height is computed as width / ratio.
 */
internal class BackgroundCropBox(
    private val ratio: Float,
    private val image: ImageBitmap?,
    private val movingLandscape: Boolean?,
    private val assetState: MutableState<HomeBackgroundAsset?>,
    private val scheme: ColorScheme,
) {
    @Composable
    internal fun BoxWithConstraintsScope.Content() {
        // Takes the smallest of the available width, a 620 dp cap and the width that still fits
        // maxHeight at this ratio. For example, ratio 0.5 in a 400×600 dp box gives min(400, 620,
        // 300) = 300 dp wide and 600 dp tall.
        val width = minOf(maxWidth, 620.dp, maxHeight * ratio)
        // Both values are needed, and the non-null assertion on the asset below depends on this
        // check.
        if (image != null && assetState.value != null) {
            // Zooming is allowed only while movingLandscape is null; moving only drags.
            HomeBackgroundCanvas(
                bitmap = image,
                asset = assetState.value!!,
                modifier = Modifier.width(width).height(width / ratio).border(2.dp, Color.White),
                fill = true,
                interactive = movingLandscape == null,
                onAssetChange = remember<(HomeBackgroundAsset) -> Unit>(assetState) { { value -> assetState.value = value } },
            )
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                BackgroundCropIcon()
            }
        }
    }

    // Placeholder picture icon (frame, sun and hill outline) with the title below it.
    @Composable
    private fun ColumnScope.BackgroundCropIcon() {
        // Keyed on scheme, so the drawing lambda is rebuilt, and the icon redrawn in the new
        // color, only when the color scheme changes.
        Canvas(Modifier.size(56.dp), remember<DrawScope.() -> Unit>(scheme) { {
            val color = scheme.onBackground.copy(alpha = 0.35f)
            val stroke = 2.dp.toPx()
            // All coordinates are fractions of the 56 dp canvas, and the frame spans 10–90 %
            // across and 15–85 % down.
            drawRoundRect(color, Offset(size.width * 0.1f, size.height * 0.15f), Size(size.width * 0.8f, size.height * 0.7f), CornerRadius(4.dp.toPx()), style = Stroke(stroke))
            drawCircle(color, size.width * 0.08f, Offset(size.width * 0.34f, size.height * 0.36f))
            drawPath(Path().apply {
                // The hill line starts and ends at 70 % height, just inside the frame's left and
                // right edges.
                moveTo(size.width * 0.12f, size.height * 0.70f)
                lineTo(size.width * 0.42f, size.height * 0.48f)
                lineTo(size.width * 0.59f, size.height * 0.64f)
                lineTo(size.width * 0.73f, size.height * 0.52f)
                lineTo(size.width * 0.90f, size.height * 0.70f)
            }, color, style = Stroke(stroke))
        } })
        // Drawn in full onBackground, while the icon uses the same color at 35 % alpha.
        Text("\u9009\u62e9\u80cc\u666f\u56fe\u7247", color = scheme.onBackground, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    }
}
