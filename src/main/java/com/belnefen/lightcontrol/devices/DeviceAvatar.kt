/*
 * Turns a framed user image into a background-removed square avatar. cutoutDeviceAvatar draws the
 * asset's zoom/pan crop into a 768px square and passes a 320px copy to DeviceAvatarMatte with a
 * bundled ONNX model. It applies the returned mask as alpha and saves the result as a PNG under
 * filesDir/DeviceAvatars, with a JSON sidecar that records the source image and its framing.
 * originalDeviceAvatar reads that sidecar back, discardDeviceAvatarCutout deletes both files, and
 * cutoutFile lets both act only on generated cutout paths.
 */
package com.belnefen.lightcontrol.devices

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import com.belnefen.lightcontrol.ui.screens.home.HomeBackgroundAsset
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import org.json.JSONObject

suspend fun cutoutDeviceAvatar(context: Context, asset: HomeBackgroundAsset): HomeBackgroundAsset {
    // Set once the output path is chosen, so the catch block can delete partly written files when
    // a later step fails or is interrupted.
    var saved: HomeBackgroundAsset? = null
    return try {
        runInterruptible(Dispatchers.IO) {
            val source = context.contentResolver.openInputStream(Uri.parse(asset.uri)).use { stream ->
                BitmapFactory.decodeStream(stream)
            } ?: error("无法读取设备图片，原图已保留。")
            val cropped = Bitmap.createBitmap(768, 768, Bitmap.Config.ARGB_8888)
            try {
                // Cover the 768px square, then pan within the overflow by asset.x / asset.y.
                val scale = max(768f / source.width, 768f / source.height) * asset.zoom
                val width = source.width * scale
                val height = source.height * scale
                val x = (768 - width) / 2 + max(0f, (width - 768) / 2) * asset.x
                val y = (768 - height) / 2 + max(0f, (height - 768) / 2) * asset.y
                Canvas(cropped).drawBitmap(
                    source,
                    null,
                    RectF(x, y, x + width, y + height),
                    Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
                )
                // The matte model works on 320x320 pixels; the small copy is recycled as soon as
                // its pixels are copied out.
                val small = Bitmap.createScaledBitmap(cropped, 320, 320, true)
                val pixels = IntArray(small.width * small.height)
                try {
                    small.getPixels(pixels, 0, small.width, 0, 0, small.width, small.height)
                } finally {
                    small.recycle()
                }
                val mask = DeviceAvatarMatte.infer(
                    context.assets.open("cutout/u2netp.onnx").use { stream -> stream.readBytes() },
                    pixels
                )
                // White pixels carrying the predicted opacity, used as an alpha matte.
                val alphaPixels = IntArray(mask.size) { index: Int ->
                    Color.argb((mask[index] * 255).roundToInt(), 255, 255, 255)
                }
                val matte = Bitmap.createBitmap(alphaPixels, 320, 320, Bitmap.Config.ARGB_8888)
                try {
                    // DST_IN keeps the cropped image and multiplies its alpha by the matte's
                    // alpha, with the 320px matte upscaled and filtered to cover all 768px.
                    Canvas(cropped).drawBitmap(
                        matte,
                        null,
                        Rect(0, 0, 768, 768),
                        Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
                            xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
                        }
                    )
                } finally {
                    matte.recycle()
                }
                // Checked before any file is created and again after both files are written, so an
                // interruption in between still goes through the cleanup in the catch block.
                DeviceAvatarMatte.checkInterrupted()
                val directory = File(context.filesDir, "DeviceAvatars")
                check(directory.isDirectory || directory.mkdirs())
                val file = File(directory, "cutout-${UUID.randomUUID()}.png")
                val cutout = HomeBackgroundAsset(Uri.fromFile(file).toString())
                saved = cutout
                // If the input is already a cutout, its recorded source is stored instead, so
                // repeated cutouts keep pointing at the first image.
                val original = originalDeviceAvatar(context, asset) ?: asset
                // The sidecar is written before the PNG so that once the PNG exists its source
                // record exists too; sync forces both files to disk.
                FileOutputStream(File("${file.path}.json")).use { output: FileOutputStream ->
                    output.write(JSONObject()
                        .put("uri", original.uri)
                        .put("zoom", original.zoom)
                        .put("x", original.x)
                        .put("y", original.y).toString().toByteArray())
                    output.fd.sync()
                }
                FileOutputStream(file).use { output: FileOutputStream ->
                    check(cropped.compress(Bitmap.CompressFormat.PNG, 100, output)) { "图片保存失败，原图已保留。" }
                    output.fd.sync()
                }
                DeviceAvatarMatte.checkInterrupted()
                cutout
            } finally {
                source.recycle()
                cropped.recycle()
            }
        }
    } catch (error: Throwable) {
        // Cancellation and errors are both rethrown after the files are removed.
        saved?.let { discardDeviceAvatarCutout(context, it) }
        throw error
    }
}

fun discardDeviceAvatarCutout(context: Context, asset: HomeBackgroundAsset) {
    // Assets that are not generated cutouts, such as the user's own images, are never deleted.
    val cutout = cutoutFile(context, asset) ?: return
    File("${cutout.path}.json").delete()
    cutout.delete()
}

@SuppressLint("UseKtx")
fun originalDeviceAvatar(context: Context, asset: HomeBackgroundAsset?): HomeBackgroundAsset? {
    // A missing sidecar, malformed JSON, or a recorded source that is not an existing file URI all
    // give null rather than throwing.
    return runCatching {
        val cutout = cutoutFile(context, asset ?: return null) ?: return null
        val json = JSONObject(File("${cutout.path}.json").readText())
        HomeBackgroundAsset(
            uri = json.getString("uri"),
            zoom = json.getDouble("zoom").toFloat(),
            x = json.getDouble("x").toFloat(),
            y = json.getDouble("y").toFloat()
        ).also { original ->
            require(Uri.parse(original.uri).let { uri ->
                uri.scheme == ContentResolver.SCHEME_FILE && File(uri.path!!).isFile
            })
        }
    }.getOrNull()
}

@SuppressLint("UseKtx")
private fun cutoutFile(context: Context, asset: HomeBackgroundAsset): File? {
    val uri = Uri.parse(asset.uri).takeIf { uri -> uri.scheme == ContentResolver.SCHEME_FILE } ?: return null
    val file = File(uri.path ?: return null)
    // The parent must be exactly filesDir/DeviceAvatars, and the name must match the 36-character
    // UUID pattern used when the cutout was saved.
    return file.takeIf { cutout -> cutout.parentFile == File(context.filesDir, "DeviceAvatars") && Regex("cutout-[0-9a-f-]{36}\\.png").matches(cutout.name) }
}
