/*
 * Keeps a sign editor's draft, favorites and history in one JSON library under the app's files
 * directory, and stores imported pictures beside it. reload parses the whole library before
 * replacing any state, and sets failure instead of throwing. While failure is set, save refuses to
 * write, so the unreadable file is kept until startFresh copies it aside and resets everything.
 * importImage copies a picked image into memory, decodes it smaller, applies its EXIF orientation
 * and writes it to a new randomly named file, returning that name.
 */
package com.belnefen.lightcontrol.ui.screens.sign

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.util.AtomicFile
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

class SignStore(context: Context) {
    /**
     * Construction fails here if the directory neither exists nor can be created.
     */
    val root = File(context.filesDir, "LightSign").apply { check(exists() || mkdirs()) }
    private val file = AtomicFile(File(root, "library.json"))
    var draft = SignDraft()
    /**
     * These three are Compose state, so the UI recomposes when they are reassigned; draft is a
     * plain field and does not trigger that.
     */
    var favorites by mutableStateOf(listOf<SignDraft>())
    var history by mutableStateOf(listOf<SignDraft>())
    var failure by mutableStateOf<String?>(null)
    init { reload() }

    fun reload() {
        try {
            if (file.baseFile.exists()) {
                // Files over 2,000,000 bytes throw, which the catch below turns into failure.
                require(file.baseFile.length() <= 2_000_000L) { "灯牌本地记录过大" }
                // This local root is the parsed JSON object and hides the directory field of the
                // same name inside reload.
                val root = JSONObject(file.openRead().use { InputStreamReader(it, Charsets.UTF_8).readText() })
                require(root.getInt("schemaVersion") == 1)
                fun items(key: String, max: Int): List<SignDraft> {
                    // More than 50 favorites or 30 history entries makes the whole load fail.
                    val values = root.getJSONArray(key); require(values.length() <= max)
                    return (0 until values.length()).map { SignDraft.parse(values.getJSONObject(it)) }
                }
                // Parse everything first so a partial failure leaves the current state untouched.
                val loadedDraft = SignDraft.parse(root.getJSONObject("draft")); val loadedFavorites = items("favorites", 50); val loadedHistory = items("history", 30)
                draft = loadedDraft; favorites = loadedFavorites; history = loadedHistory
            }
            // Also reached when no library file exists yet, such as on first launch, leaving the
            // defaults in place.
            failure = null
        } catch (_: Exception) { failure = "上次内容暂时无法恢复，原文件已保留。" }
    }
    fun startFresh() {
        // Keep a copy of the unreadable library before it gets overwritten.
        if (file.baseFile.exists()) file.baseFile.copyTo(File(root, "library-unreadable-${System.currentTimeMillis()}.json"), false)
        // Failure must be cleared before save, or its check would throw.
        draft = SignDraft(); favorites = emptyList(); history = emptyList(); failure = null; save()
    }
    @Synchronized fun save() {
        // Stops a failed reload from being overwritten with defaults.
        check(failure == null) { "请先恢复原有内容" }
        val root = JSONObject().put("schemaVersion", 1).put("draft", draft.json())
            .put("favorites", JSONArray(favorites.map { it.json() })).put("history", JSONArray(history.map { it.json() }))
        // If writing throws, failWrite discards the partial file and the previous library stays as
        // it was.
        val output = file.startWrite(); try { output.write(root.toString().encodeToByteArray()); file.finishWrite(output) }
        catch (error: Exception) { file.failWrite(output); throw error }
    }
    fun importImage(context: Context, uri: Uri, logo: Boolean = false): String {
        val bytes = context.contentResolver.openInputStream(uri)?.use { input ->
            ByteArrayOutputStream().also { output ->
                val buffer = ByteArray(8192)
                // Reading stops once the buffer passes 20,971,520 bytes, at most one chunk beyond
                // it, so the size check below rejects oversized input without reading all of it.
                while (output.size() <= 20_971_520) {
                    val count = input.read(buffer); if (count < 0) break; output.write(buffer, 0, count)
                }
            }.toByteArray()
        } ?: error("图片无法读取")
        require(bytes.size <= 20_971_520) { "请选择 20 MB 以内的图片" }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "图片无法读取" }
        // Halve the decode size until the longer side is below 2048 * 2.
        var sample = 1
        // For a 9000 px side, the sample size goes 1 → 2 → 4 and stops, because 9000 / 8 = 1125 is
        // below 2048; decoding then gives about 2250 px.
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 2048) sample *= 2
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample }) ?: error("图片无法读取")
        // Unreadable EXIF data is treated as normal orientation.
        val rotation = runCatching { ExifInterface(ByteArrayInputStream(bytes)).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        val matrix = Matrix().apply {
            when (rotation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> setRotate(90f); ExifInterface.ORIENTATION_ROTATE_180 -> setRotate(180f); ExifInterface.ORIENTATION_ROTATE_270 -> setRotate(-90f)
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> setScale(-1f, 1f); ExifInterface.ORIENTATION_FLIP_VERTICAL -> setScale(1f, -1f)
                // Transpose and transverse are a quarter turn followed by a horizontal mirror.
                ExifInterface.ORIENTATION_TRANSPOSE -> { setRotate(90f); postScale(-1f, 1f) }
                ExifInterface.ORIENTATION_TRANSVERSE -> { setRotate(-90f); postScale(-1f, 1f) }
            }
            // Continuing the 9000 px case, 2250 px is scaled by 2048 / 2250 ≈ 0.91 down to 2048.
            val scale = min(1f, 2048f / max(decoded.width, decoded.height)); if (scale < 1f) postScale(scale, scale)
        }
        val oriented = if (matrix.isIdentity) decoded else try { Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true) } finally { decoded.recycle() }
        // Logos are saved as PNG at quality 100, and other images as JPEG at quality 88; the
        // returned name is relative to root.
        val extension = if (logo) "png" else "jpg"; val name = "${UUID.randomUUID()}.$extension"
        try { FileOutputStream(File(root, name)).use { check(oriented.compress(if (logo) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, if (logo) 100 else 88, it)) } }
        finally { oriented.recycle() }
        return name
    }
}
