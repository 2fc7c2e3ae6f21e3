/*
 * Loads one image URI into a bitmap off the main thread and lets the user position a crop in
 * ImageCropSheet. On save, it writes the cropped region as a JPEG in the app's files directory and
 * passes its file URI string to onSaved. Two effects and the sheet share three pieces of state:
 * the source bitmap, the saveable crop placement and the saving flag. The sheet's save callback
 * only sets saving, which restarts the second effect, and that effect clears saving when it
 * finishes. Load and save failures go to onError, but cancellation is rethrown.
 */
package com.belnefen.lightcontrol.ui.screens.mine

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import com.belnefen.lightcontrol.ui.components.ImageCropSheet
import com.belnefen.lightcontrol.ui.screens.home.HomeBackgroundAsset
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Adapt one local gallery URI to the image crop sheet and save the cropped
 * result as a JPEG in the app's files directory. Images smaller than
 * [minimumSide] are rejected; crops below it are scaled up.
 */
@Composable
fun LocalImageCrop(
    uri: Uri,
    title: String = "裁切个人头像",
    aspectRatio: Float = 1f,
    filePrefix: String = "profile-avatar",
    minimumSide: Int = 0,
    onCancel: () -> Unit,
    onSaved: (String) -> Unit,
    onError: (String) -> Unit
) {
    val context = LocalContext.current
    // Keyed on uri, so choosing another image drops the old bitmap and the effect below loads the
    // new one.
    var source by remember(uri) { mutableStateOf<Bitmap?>(null) }
    var placement by rememberSaveable(uri) { mutableStateOf(HomeBackgroundAsset("")) }
    var saving by remember(uri) { mutableStateOf(false) }

    LaunchedEffect(uri) {
        try {
            source = withContext(Dispatchers.IO) {
                readFeedbackScreenshot(context, uri).also {
                    // With the default minimumSide of 0, this check always passes.
                    require(it.width >= minimumSide && it.height >= minimumSide) {
                        "图片尺寸过小，至少需要 ${minimumSide}px × ${minimumSide}px"
                    }
                }
            }
        } catch (cancelled: CancellationException) {
            // Rethrown so that a coroutine cancelled by a uri change or by leaving composition is
            // not reported as an error.
            throw cancelled
        } catch (throwable: Exception) {
            onError(throwable.message ?: "头像读取失败，请重新选择")
        }
    }

    // This effect also runs while saving is false, on first composition and after each reset; the
    // guards below make those runs return at once.
    LaunchedEffect(saving) {
        val image = source ?: return@LaunchedEffect
        if (!saving) return@LaunchedEffect
        try {
            val reference = withContext(Dispatchers.IO) {
                val cropped = cropFeedbackScreenshot(image, placement, aspectRatio)
                val shortSide = minOf(cropped.width, cropped.height)
                // Example: a 300×450 crop with minimumSide 512 has a short side of 300, so it is
                // scaled by 512/300 to 512×768; coerceAtLeast keeps float rounding from dropping
                // below 512.
                val exportSource = if (shortSide < minimumSide) {
                    Bitmap.createScaledBitmap(
                        cropped,
                        (cropped.width.toFloat() * minimumSide / shortSide).toInt().coerceAtLeast(minimumSide),
                        (cropped.height.toFloat() * minimumSide / shortSide).toInt().coerceAtLeast(minimumSide),
                        true
                    )
                } else cropped
                // A random UUID gives each save a new file instead of overwriting an earlier one.
                val destination = File(context.filesDir, "$filePrefix-${UUID.randomUUID()}.jpg")
                try {
                    FileOutputStream(destination).use {
                        // A false return from compress becomes an exception, which is reported
                        // through onError.
                        check(exportSource.compress(Bitmap.CompressFormat.JPEG, 90, it)) {
                            "图片保存失败"
                        }
                    }
                    Uri.fromFile(destination).toString()
                } finally {
                    // The identity check avoids recycling one bitmap twice when no scaling
                    // happened; this cleanup also runs when writing fails.
                    if (exportSource !== cropped) exportSource.recycle()
                    cropped.recycle()
                }
            }
            onSaved(reference)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (throwable: Exception) {
            onError(throwable.message ?: "头像保存失败，请重试")
        } finally {
            // Runs after success, failure or cancellation, so the sheet is no longer shown as
            // saving.
            saving = false
        }
    }

    // Remembered per bitmap, so recompositions reuse a single ImageBitmap.
    val image = remember(source) { source?.asImageBitmap() }
    ImageCropSheet(
        title = title,
        image = image,
        placement = placement,
        outputAspectRatio = aspectRatio,
        saving = saving,
        onPlacementChange = { placement = it },
        onCancel = onCancel,
        onSave = { saving = true }
    )
}
