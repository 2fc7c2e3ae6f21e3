/*
 * Shows a tutorial picture in Compose: the trimmed source is loaded by TutorialImageLoader inside
 * produceState, and the resulting bitmap is drawn once it arrives. A drawn placeholder icon stands
 * in while loading or after a failure. The loading flag in TutorialImageState tells the
 * placeholder which message to show. In long-detail mode the box height follows the image's aspect
 * ratio and the image is fitted; otherwise the image fills the given space and is cropped.
 */
package com.belnefen.lightcontrol.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException

@Composable
internal fun ToolboxTutorialImage(
    source: String,
    modifier: Modifier = Modifier,
    longDetail: Boolean = false,
    fallbackRes: Int? = null,
) {
    val resources = LocalContext.current.resources
    val cleanSource = source.trim()
    // Only affects the height cap below: http(s) sources may grow to 2400 dp, anything else stops
    // at 1600 dp.
    val remote = cleanSource.startsWith("https://") || cleanSource.startsWith("http://")
    // The keys match the load call's inputs, so changing any of them cancels the running load and
    // starts a new one.
    val image by produceState(
        initialValue = TutorialImageState(),
        cleanSource,
        longDetail,
        fallbackRes,
    ) {
        // Resetting at each restart keeps a previous source's bitmap from showing while the new
        // one loads.
        value = TutorialImageState()
        val loaded = try {
            TutorialImageLoader.load(resources, cleanSource, longDetail, fallbackRes)
        } catch (cancellation: CancellationException) {
            // Cancellation must propagate; any other failure just shows the placeholder.
            throw cancellation
        } catch (_: Exception) {
            // A null result leaves the placeholder up, now with loading false, so long-detail mode
            // shows the failure text.
            null
        }
        value = TutorialImageState(bitmap = loaded, loading = false)
    }

    BoxWithConstraints(
        modifier = modifier.background(MaterialTheme.colorScheme.surface),
        propagateMinConstraints = false,
    ) {
        val bitmap = image.bitmap
        // Height in dp, used only in long-detail mode. Example: maxWidth 360 and a 1080x3000
        // bitmap give 360*3000/1080 = 1000, inside 180..1600. A local 1080x9000 bitmap gives 3000,
        // capped to 1600. With no bitmap or a zero-width one, an empty source gets 260 and any
        // other source gets 420.
        val placeholderHeight = when {
            bitmap != null && bitmap.width > 0 ->
                (maxWidth.value * bitmap.height / bitmap.width).coerceIn(
                    180f,
                    if (remote) 2400f else 1600f,
                )
            cleanSource.isEmpty() -> 260f
            else -> 420f
        }
        // Only long-detail mode sets its own height; the other mode takes the caller's
        // constraints.
        val contentModifier = if (longDetail) {
            Modifier.fillMaxWidth().height(placeholderHeight.dp)
        } else {
            Modifier.fillMaxSize()
        }
        Box(modifier = contentModifier, contentAlignment = Alignment.Center) {
            if (bitmap != null) {
                // Fit keeps the whole diagram visible, while Crop fills the cover frame without
                // letterboxing.
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = if (longDetail) "教程图解" else "教程封面",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = if (longDetail) ContentScale.Fit else ContentScale.Crop,
                )
            } else {
                TutorialImagePlaceholder(loading = image.loading, longDetail = longDetail)
            }
        }
    }
}

@Composable
private fun TutorialImagePlaceholder(loading: Boolean, longDetail: Boolean) {
    val colors = MaterialTheme.colorScheme
    val ink = colors.onSurface.copy(alpha = 0.48f)
    val modifier = Modifier
        .fillMaxSize()
        .background(
            Brush.linearGradient(
                listOf(
                    colors.primary.copy(alpha = 0.18f),
                    colors.tertiary.copy(alpha = 0.12f),
                    colors.surface,
                ),
            ),
        )
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon is a framed picture: a rectangle inset by one stroke width so its outline stays
        // inside the canvas, a small circle in the upper right, and two lines forming a peak.
        Canvas(modifier = Modifier.size(if (longDetail) 30.dp else 24.dp)) {
            val stroke = 2.dp.toPx()
            drawRect(
                color = ink,
                topLeft = Offset(stroke, stroke),
                size = Size(size.width - stroke * 2f, size.height - stroke * 2f),
                style = Stroke(width = stroke),
            )
            drawCircle(
                color = ink,
                radius = size.width * 0.08f,
                center = Offset(size.width * 0.70f, size.height * 0.30f),
            )
            drawLine(
                color = ink,
                start = Offset(size.width * 0.15f, size.height * 0.80f),
                end = Offset(size.width * 0.42f, size.height * 0.50f),
                strokeWidth = stroke,
            )
            drawLine(
                color = ink,
                start = Offset(size.width * 0.42f, size.height * 0.50f),
                end = Offset(size.width * 0.85f, size.height * 0.80f),
                strokeWidth = stroke,
            )
        }
        // Only long-detail mode shows text, which reads as loading or as failed depending on the
        // loading flag.
        if (longDetail) {
            Text(
                text = if (loading) "详情图加载中" else "详情图加载失败",
                color = ink,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
