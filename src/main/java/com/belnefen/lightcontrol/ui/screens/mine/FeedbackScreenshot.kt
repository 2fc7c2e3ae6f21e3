package com.belnefen.lightcontrol.ui.screens.mine

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.belnefen.lightcontrol.ui.screens.home.HomeBackgroundAsset
import kotlin.math.roundToInt

/** The picture at uri, decoded; throws with a message when it can't be read. */
internal fun readFeedbackScreenshot(context: Context, uri: Uri): Bitmap =
    checkNotNull(context.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream)) { "无法读取图片" }

/**
 * The part of image that a frame of aspectRatio (width / height) shows with placement, as
 * HomeBackgroundCanvas covers the frame: min(width, height * ratio) / zoom source pixels across,
 * x and y (-1..1) panning within what is left over (1 shows the left or top edge). Always a new bitmap.
 */
internal fun cropFeedbackScreenshot(image: Bitmap, placement: HomeBackgroundAsset, aspectRatio: Float): Bitmap {
    val cropWidth = minOf(image.width.toFloat(), image.height * aspectRatio) / placement.zoom
    val width = cropWidth.roundToInt().coerceIn(1, image.width)
    val height = (cropWidth / aspectRatio).roundToInt().coerceIn(1, image.height)
    val left = ((image.width - width) / 2f * (1f - placement.x)).roundToInt().coerceIn(0, image.width - width)
    val top = ((image.height - height) / 2f * (1f - placement.y)).roundToInt().coerceIn(0, image.height - height)
    val cropped = Bitmap.createBitmap(image, left, top, width, height)
    // createBitmap hands back the source itself for a full-size crop; the caller recycles the crop.
    return if (cropped === image) image.copy(image.config ?: Bitmap.Config.ARGB_8888, false) else cropped
}
