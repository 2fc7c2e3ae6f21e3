/*
 * Stores the home background pair as one JSON string in private shared preferences, and copies
 * picked images into app storage. read parses that string, or falls back to an older single-URI
 * preference when nothing has been stored, and turns every parse failure into one
 * IllegalStateException. save calls read first, so an unreadable record blocks any overwrite, and
 * then commits the new JSON synchronously. import decodes a content URI at reduced size, applies
 * its EXIF orientation and writes a new JPEG or PNG under filesDir, returning an asset for the
 * saved file.
 */
package com.belnefen.lightcontrol.ui.screens.home

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import java.io.File
import java.util.UUID
import org.json.JSONObject

class HomeBackgroundStore(private val context: Context) {
    private val prefs = context.getSharedPreferences("belnefen_home_background_pair", Context.MODE_PRIVATE)

    fun read(): HomeBackgroundPair = try {
        val raw = prefs.getString("pair", null)
        if (raw == null) {
            // With no stored pair, the older single URI, when present, fills both orientations;
            // with neither, both stay null.
            val legacy = context.getSharedPreferences("belnefen_home_style", Context.MODE_PRIVATE)
                .getString("home_background_uri", null)
            HomeBackgroundPair(
                legacy?.let { HomeBackgroundAsset(it) },
                legacy?.let { HomeBackgroundAsset(it) }
            )
        } else {
            val root = JSONObject(raw)
            fun number(item: JSONObject, name: String, fallback: Float): Float {
                if (!item.has(name)) return fallback
                // A present field must be a finite JSON number, and an absent one takes the
                // fallback; the caller then clamps it, so a stored zoom of 5 reads as 3.
                val value = (item.get(name) as? Number ?: error("Invalid placement")).toFloat()
                require(value.isFinite())
                return value
            }
            fun asset(key: String): HomeBackgroundAsset? {
                // isNull is true for a missing key as well as for an explicit null, so either one
                // reads as no asset for that orientation.
                if (root.isNull(key)) return null
                val item = root.getJSONObject(key)
                val uri = item.get("uri") as? String ?: error("Invalid image URI")
                require(uri.isNotBlank())
                return HomeBackgroundAsset(
                    uri = uri,
                    zoom = number(item, "zoom", 1f).coerceIn(1f..3f),
                    x = number(item, "x", 0f).coerceIn(-1f..1f),
                    y = number(item, "y", 0f).coerceIn(-1f..1f)
                )
            }
            HomeBackgroundPair(asset("portrait"), asset("landscape"))
        }
    } catch (e: Exception) {
        // Any failure above, including a blank URI or an entry that isn't an object, surfaces as
        // this one exception type with the original as its cause.
        throw IllegalStateException("背景记录读取失败，原记录已保留，暂时无法保存或还原背景。", e)
    }

    fun save(pair: HomeBackgroundPair) {
        // Refuses to overwrite a stored record that can't be read.
        read()
        // A null asset yields null, and org.json's put removes a key given null, so that
        // orientation is left out of the stored JSON and read returns null for it.
        fun json(value: HomeBackgroundAsset?) = value?.let {
            JSONObject().put("uri", it.uri).put("zoom", it.zoom).put("x", it.x).put("y", it.y)
        }
        val saved = prefs.edit()
            .putString("pair", JSONObject().put("portrait", json(pair.portrait)).put("landscape", json(pair.landscape)).toString())
            .commit()
        check(saved) { "背景尚未保存，请检查可用空间后重试" }
    }

    fun `import`(uri: Uri, preserveAlpha: Boolean = false): HomeBackgroundAsset {
        // This first pass reads only the dimensions; a stream that can't be opened leaves them
        // non-positive, so the require fails.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "无法读取图片" }
        var sample = 1
        // Doubles the sample until the longer side divided by it is at most 2400; for 5000 px,
        // 5000/2 is 2500 and still over, 5000/4 is 1250, so the sample is 4.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 2400) sample *= 2
        val bitmap = checkNotNull(context.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        }) { "无法读取图片" }
        // A third stream reads the EXIF data; any failure counts as normal orientation.
        val orientation = runCatching {
            context.contentResolver.openInputStream(uri)!!.use {
                ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            }
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(270f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
            // Transpose and transverse are a rotation followed by a horizontal mirror.
            ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.setRotate(90f); matrix.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.setRotate(270f); matrix.postScale(-1f, 1f) }
        }
        // Only EXIF values 2 through 8 need a transform; for any other value the decoded bitmap is
        // used as is, with no copy.
        val oriented = if (orientation in 2..8) {
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        } else bitmap
        val directory = File(context.filesDir, "HomeBackgrounds")
        check(directory.isDirectory || directory.mkdirs())
        // The random name means each import writes a new file and never replaces an earlier one.
        val saved = File(directory, "background-${UUID.randomUUID()}.${if (preserveAlpha) "png" else "jpg"}")
        try {
            saved.outputStream().use {
                check(
                    oriented.compress(
                        if (preserveAlpha) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG,
                        90,
                        it
                    )
                )
            }
        } finally {
            // Both bitmaps are freed even if compress fails; the identity check stops the same
            // bitmap from being recycled twice.
            if (oriented !== bitmap) oriented.recycle()
            bitmap.recycle()
        }
        return HomeBackgroundAsset(Uri.fromFile(saved).toString())
    }
}
