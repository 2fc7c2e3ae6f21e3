/*
 * Decodes a home background picture and draws it with the asset's pan and zoom.
 * homeBackgroundBitmap reads either an inline base64 data uri or a content uri.
 * HomeBackgroundCanvas sizes the picture with coverScale times the asset's zoom, then offsets it
 * within the overflow by x and y. The gesture handler repeats the same scale and overflow maths,
 * so a drag maps to the x and y that the drawing later uses. The canvas never changes its asset
 * itself: gestures only report a new asset through onAssetChange, and the picture moves once the
 * caller passes that asset back in.
 */
package com.belnefen.lightcontrol.ui.screens.home

import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** The picture an asset names, decoded once per uri; null when there is none or it can't be read. */
@Composable
fun homeBackgroundBitmap(asset: HomeBackgroundAsset?): ImageBitmap? {
    val context = LocalContext.current
    val uri = asset?.uri
    // Keyed on context and uri only, so an asset with the same uri but another zoom or pan reuses
    // the decoded picture. runCatching turns any failure, such as bad base64 or an unopenable uri,
    // into null.
    return remember(context, uri) {
        uri?.let {
            runCatching {
                // Everything after the first comma is taken as the base64 payload; the part before
                // it is not read. decodeByteArray gives null for bytes it can't decode.
                if (it.startsWith("data:")) {
                    Base64.decode(it.substringAfter(','), Base64.DEFAULT).let { bytes -> BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }?.asImageBitmap()
                } else {
                    // openInputStream may give null, which the safe calls carry through; use
                    // closes the stream after decoding.
                    context.contentResolver.openInputStream(Uri.parse(it))?.use(BitmapFactory::decodeStream)?.asImageBitmap()
                }
            }.getOrNull()
        }
    }
}

/**
 * Draws the picture covering the canvas (or, with fill off, fitted inside it) at the asset's zoom,
 * panned by its x and y (-1..1) within the overflow, as the cut-out crops it, under the theme's
 * background colour at overlayAlpha. With onAssetChange, a drag pans the picture and, when
 * interactive, a pinch zooms it (1 to 3).
 */
@Composable
fun HomeBackgroundCanvas(
    bitmap: ImageBitmap,
    asset: HomeBackgroundAsset,
    modifier: Modifier = Modifier,
    fill: Boolean = true,
    interactive: Boolean = false,
    overlayAlpha: Float = 0f,
    onAssetChange: ((HomeBackgroundAsset) -> Unit)? = null,
) {
    val overlay = MaterialTheme.colorScheme.background
    // pointerInput keeps its handler while bitmap, fill and interactive stay the same, so the
    // handler reads the asset and callback through these states to see the latest values.
    val latest = rememberUpdatedState(asset)
    val callback = rememberUpdatedState(onAssetChange)
    val gestures = if (onAssetChange == null) Modifier else Modifier.pointerInput(bitmap, fill, interactive) {
        detectTransformGestures { _, pan, gestureZoom, _ ->
            val current = latest.value
            // When not interactive, the zoom stays as it is and a pinch has no effect.
            val zoom = if (interactive) (current.zoom * gestureZoom).coerceIn(1f, 3f) else current.zoom
            val scale = coverScale(bitmap, size.width.toFloat(), size.height.toFloat(), fill) * zoom
            // Overflow is how far the scaled picture passes the canvas. Example: a 1000×500
            // picture on a 400×400 canvas with fill and zoom 1 scales by 0.8 to 800×400, so
            // overflowX is 400 and overflowY is 0; a 100 px drag right adds 100/200 = 0.5 to x,
            // and y is held at 0.
            val overflowX = max(0f, bitmap.width * scale - size.width)
            val overflowY = max(0f, bitmap.height * scale - size.height)
            // The new asset is only reported here; without the caller storing it and passing it
            // back, the drawing does not move.
            callback.value?.invoke(
                current.copy(
                    zoom = zoom,
                    x = if (overflowX > 0f) (current.x + pan.x / (overflowX / 2f)).coerceIn(-1f, 1f) else 0f,
                    y = if (overflowY > 0f) (current.y + pan.y / (overflowY / 2f)).coerceIn(-1f, 1f) else 0f,
                )
            )
        }
    }
    Canvas(modifier.clipToBounds().then(gestures)) {
        val scale = coverScale(bitmap, size.width, size.height, fill) * asset.zoom
        val width = bitmap.width * scale
        val height = bitmap.height * scale
        // x of 0 centres the picture; 1 aligns its left edge with the canvas and -1 its right
        // edge. In the 800-wide example, x = 0.5 gives -200 + 200 × 0.5 = -100. A picture narrower
        // than the canvas stays centred whatever x is.
        val x = (size.width - width) / 2 + max(0f, (width - size.width) / 2) * asset.x
        val y = (size.height - height) / 2 + max(0f, (height - size.height) / 2) * asset.y
        drawImage(
            bitmap,
            dstOffset = IntOffset(x.roundToInt(), y.roundToInt()),
            dstSize = IntSize(width.roundToInt(), height.roundToInt()),
        )
        // Alpha above 1 is clamped to 1; zero or less draws no overlay.
        if (overlayAlpha > 0f) drawRect(overlay.copy(alpha = overlayAlpha.coerceAtMost(1f)))
    }
}

/**
 * With fill the larger ratio makes the picture cover the canvas, cropping one side; without it the
 * smaller ratio shows it whole, so the 1000×500 picture on 400×400 becomes 400×200.
 */
private fun coverScale(bitmap: ImageBitmap, width: Float, height: Float, fill: Boolean): Float =
    if (fill) max(width / bitmap.width, height / bitmap.height) else min(width / bitmap.width, height / bitmap.height)
