package com.belnefen.lightcontrol.ui.screens.home

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.max
import kotlin.math.roundToInt

/** The picture an asset names, decoded once per uri; null when there is none or it can't be read. */
@Composable
fun homeBackgroundBitmap(asset: HomeBackgroundAsset?): ImageBitmap? {
    val context = LocalContext.current
    val uri = asset?.uri
    return remember(context, uri) {
        uri?.let {
            runCatching {
                context.contentResolver.openInputStream(Uri.parse(it))?.use(BitmapFactory::decodeStream)?.asImageBitmap()
            }.getOrNull()
        }
    }
}

/**
 * Draws the picture covering the canvas at the asset's zoom, panned by its x and y (-1..1) within
 * the overflow, as the cut-out crops it.
 */
@Composable
fun HomeBackgroundCanvas(bitmap: ImageBitmap, asset: HomeBackgroundAsset, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val scale = max(size.width / bitmap.width, size.height / bitmap.height) * asset.zoom
        val width = bitmap.width * scale
        val height = bitmap.height * scale
        val x = (size.width - width) / 2 + max(0f, (width - size.width) / 2) * asset.x
        val y = (size.height - height) / 2 + max(0f, (height - size.height) / 2) * asset.y
        drawImage(
            bitmap,
            dstOffset = IntOffset(x.roundToInt(), y.roundToInt()),
            dstSize = IntSize(width.roundToInt(), height.roundToInt()),
        )
    }
}
