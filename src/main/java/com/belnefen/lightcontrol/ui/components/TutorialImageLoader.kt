package com.belnefen.lightcontrol.ui.components

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.belnefen.lightcontrol.network.ApiConfig
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** What a tutorial image shows: the bitmap once loaded; null with loading false is a failed load. */
internal data class TutorialImageState(
    val bitmap: Bitmap? = null,
    val loading: Boolean = true,
)

/**
 * Loads tutorial covers and detail images: an http(s) source from the server (through
 * ApiConfig.url), any other source as a file in the app's assets. When the source gives no image,
 * fallbackRes is decoded instead; without one the result is null.
 */
internal object TutorialImageLoader {
    private const val MAX_BYTES = 12 * 1024 * 1024

    suspend fun load(resources: Resources, source: String, longDetail: Boolean, fallbackRes: Int?): Bitmap? =
        withContext(Dispatchers.IO) {
            // Long detail images are read at a larger size, as they are shown at full width.
            val maxSide = if (longDetail) 2048 else 1024
            val bytes = when {
                source.isEmpty() -> null
                source.startsWith("https://") || source.startsWith("http://") -> runCatching { download(source) }.getOrNull()
                else -> runCatching { resources.assets.open(source).use { it.readBytes() } }.getOrNull()
            }
            bytes?.let { decode(it, maxSide) }
                ?: fallbackRes?.let { BitmapFactory.decodeResource(resources, it) }
        }

    private fun download(source: String): ByteArray {
        val connection = URL(ApiConfig.url(source)).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 8000
            connection.readTimeout = 15000
            check(connection.responseCode == HttpURLConnection.HTTP_OK) { "HTTP ${connection.responseCode}" }
            connection.inputStream.use { input ->
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                var read = input.read(buffer)
                while (read >= 0) {
                    check(out.size() + read <= MAX_BYTES) { "图片过大" }
                    out.write(buffer, 0, read)
                    read = input.read(buffer)
                }
                return out.toByteArray()
            }
        } finally {
            connection.disconnect()
        }
    }

    /** Halves the size until the longer side is within maxSide, so large images fit in memory. */
    private fun decode(bytes: ByteArray, maxSide: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > maxSide) sample *= 2
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
    }
}
