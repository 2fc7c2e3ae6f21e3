/*
 * Decodes an image from a URI, clears its background pixels and writes the result as a PNG in
 * app-private storage. It returns that file's URI string. Null means a blank URI, an undecodable
 * image, or a cutout the remover declined.
 */
package com.belnefen.lightcontrol

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import kotlin.math.abs
import kotlin.math.max

fun applyLightDeviceImageCutoutToLocalFile(context: Context, uriString: String?): String? {
    if (uriString.isNullOrBlank()) return null
    val input = context.contentResolver.openInputStream(Uri.parse(uriString))?.use { stream ->
        BitmapFactory.decodeStream(stream)
    } ?: return null

    val output = removeLightImageBackground(input)
    // The remover returns the very source bitmap when it declines, and this identity check then
    // skips writing.
    if (output === input) return null

    // The file name is fixed, so each call overwrites the previous cutout.
    val file = File(context.filesDir, "light-control-device-cutout.png")
    FileOutputStream(file).use { stream ->
        output.compress(Bitmap.CompressFormat.PNG, 100, stream)
    }
    return Uri.fromFile(file).toString()
}

// Makes near-white and corner-colored pixels transparent; keeps the result only if a plausible share was removed.
private fun removeLightImageBackground(source: Bitmap): Bitmap {
    // Works on a mutable ARGB_8888 copy so setPixel is allowed and the source bitmap stays
    // unchanged.
    val output = source.copy(Bitmap.Config.ARGB_8888, true)
    val width = output.width
    val height = output.height
    if (width < 4 || height < 4) return source

    val corners = listOf(
        output.getPixel(0, 0),
        output.getPixel(width - 1, 0),
        output.getPixel(0, height - 1),
        output.getPixel(width - 1, height - 1),
    )
    // The background estimate is the integer average of the four corner pixels, taken per channel.
    val baseRed = corners.sumOf { android.graphics.Color.red(it) } / corners.size
    val baseGreen = corners.sumOf { android.graphics.Color.green(it) } / corners.size
    val baseBlue = corners.sumOf { android.graphics.Color.blue(it) } / corners.size
    var transparentCount = 0

    for (y in 0 until height) {
        for (x in 0 until width) {
            val pixel = output.getPixel(x, y)
            val red = android.graphics.Color.red(pixel)
            val green = android.graphics.Color.green(pixel)
            val blue = android.graphics.Color.blue(pixel)
            val alpha = android.graphics.Color.alpha(pixel)
            // This is the largest single-channel difference. With corners averaging (200,200,200)
            // and a pixel at (220,190,205), the distance is 20, under 34, so the pixel is cleared.
            val distance = max(
                max(abs(red - baseRed), abs(green - baseGreen)),
                abs(blue - baseBlue),
            )
            val isNearWhite = red > 232 && green > 232 && blue > 232
            val isNearCornerColor = distance < 34 && alpha > 0
            if (isNearWhite || isNearCornerColor) {
                // RGB values are kept and only alpha is set to zero.
                output.setPixel(x, y, android.graphics.Color.argb(0, red, green, blue))
                transparentCount++
            }
        }
    }

    val ratio = transparentCount.toFloat() / (width * height).toFloat()
    // For a 100x100 image with 500 pixels cleared, the ratio is 0.05 and the result is accepted.
    // Under 3% or over 92% returns the source instead.
    return if (ratio in 0.03f..0.92f) output else source
}
