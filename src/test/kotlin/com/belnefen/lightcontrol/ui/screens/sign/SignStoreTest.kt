/*
 * Drives SignStore against Robolectric's application context with native graphics, so real bitmaps
 * are drawn, encoded and decoded. picture builds an image in memory, and withOrientation can add
 * an EXIF orientation to it. imported pushes the bytes through importImage via a registered
 * content URI, then reads back the file it names under store.root. The library tests write through
 * save and build a second SignStore over the same files to see what a fresh start loads, including
 * an invalid library.json.
 */
package com.belnefen.lightcontrol.ui.screens.sign

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** SignStore's rules: how picked images are scaled and turned, and the library file. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SignStoreTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val store = SignStore(app)

    /** Left half red, right half blue. */
    private fun picture(width: Int, height: Int, format: Bitmap.CompressFormat): ByteArray {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(Color.RED)
            // The blue rectangle starts at width / 2, so for a 200-wide picture columns 100 and up
            // are blue; the two halves let tests tell which way an image was turned.
            drawRect(width / 2f, 0f, width.toFloat(), height.toFloat(), Paint().apply { color = Color.BLUE })
        }
        // PNG ignores the quality of 95; for JPEG it keeps colours close enough for the colour
        // thresholds the tests use.
        return ByteArrayOutputStream().also { bitmap.compress(format, 95, it) }.toByteArray()
    }

    private fun imported(bytes: ByteArray, logo: Boolean): Bitmap {
        // nanoTime makes every URI distinct, so pictures registered in the same test don't replace
        // each other's stream.
        val uri = Uri.parse("content://com.belnefen.test.documents/${System.nanoTime()}")
        shadowOf(app.contentResolver).registerInputStream(uri, bytes.inputStream())
        // importImage returns a file name relative to store.root, which is why the decode joins
        // the two.
        val name = store.importImage(app, uri, logo)
        return BitmapFactory.decodeFile(File(store.root, name).path)
    }

    /** A JPEG's EXIF block holding only the orientation tag. */
    private fun withOrientation(jpeg: ByteArray, orientation: Int): ByteArray {
        val tiff = byteArrayOf(
            'M'.code.toByte(), 'M'.code.toByte(), 0, 42, 0, 0, 0, 8,
            0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, orientation.toByte(), 0, 0,
            0, 0, 0, 0,
        )
        val body = "Exif".toByteArray() + byteArrayOf(0, 0) + tiff
        // A JPEG segment's length counts its own two length bytes but not the marker, hence the
        // body size plus two.
        val length = body.size + 2
        val app1 = byteArrayOf(0xFF.toByte(), 0xE1.toByte(), (length shr 8).toByte(), length.toByte()) + body
        // The APP1 segment goes right after the two-byte start-of-image marker, ahead of the
        // encoder's own segments.
        return jpeg.copyOfRange(0, 2) + app1 + jpeg.copyOfRange(2, jpeg.size)
    }

    @Test
    fun importCapsTheLongSideAt2048AndKeepsSmallImages() {
        val large = imported(picture(5000, 1000, Bitmap.CompressFormat.PNG), logo = false)
        assertEquals(2048, large.width)
        // Scaling 5000 by 1000 so the long side is 2048 gives 1000 × 2048 / 5000 = 409.6, so the
        // height may land on 409 or 410; the delta of 1 allows either.
        assertEquals(410f, large.height.toFloat(), 1f)
        val small = imported(picture(300, 100, Bitmap.CompressFormat.PNG), logo = true)
        // A 300 by 100 logo is under the cap and keeps its size.
        assertEquals(300 to 100, small.width to small.height)
    }

    @Test
    fun importTurnsImagesByTheirExifOrientation() {
        val turned = imported(withOrientation(picture(200, 100, Bitmap.CompressFormat.JPEG), 6), logo = false)
        // Orientation 6 swaps the sides: the 200 by 100 picture comes back 100 by 200.
        assertEquals(100 to 200, turned.width to turned.height)
        // A quarter turn clockwise puts the red left half on top.
        assertTrue(Color.red(turned.getPixel(50, 20)) > 200 && Color.blue(turned.getPixel(50, 20)) < 60)
        assertTrue(Color.blue(turned.getPixel(50, 180)) > 200)
        // With orientation 2 the picture is mirrored left to right, so the left edge at x 20 now
        // shows the blue half.
        val mirrored = imported(withOrientation(picture(200, 100, Bitmap.CompressFormat.JPEG), 2), logo = false)
        assertTrue(Color.blue(mirrored.getPixel(20, 50)) > 200)
    }

    @Test
    fun libraryKeepsDraftAndSavedSignsAcrossStarts() {
        // Non-ASCII text and a non-default speed check that the values survive the write and read
        // unchanged.
        store.draft = SignDraft(text = "再见", direction = "up", speed = 1.5f)
        store.favorites = listOf(SignDraft.preset("霓虹"), SignDraft(text = "常用"))
        store.save()
        // A second store built on the same application loads what save wrote; failure stays null
        // when that load succeeds.
        val again = SignStore(app)
        assertNull(again.failure)
        assertEquals(store.draft, again.draft)
        assertEquals(store.favorites, again.favorites)
    }

    @Test
    fun unreadableLibraryIsKeptAsideAndNeverOverwritten() {
        val library = File(store.root, "library.json")
        // One value out of its range makes the whole file unreadable.
        library.writeText(org.json.JSONObject().put("schemaVersion", 1).put("draft", SignDraft().json().put("fontSize", 500))
            .put("favorites", org.json.JSONArray()).put("history", org.json.JSONArray()).toString())
        val broken = SignStore(app)
        assertNotNull(broken.failure)
        // While failure is set, save throws IllegalStateException instead of writing, so the
        // unreadable file stays as it was.
        assertThrows(IllegalStateException::class.java) { broken.save() }
        // The original text is captured before startFresh so it can be compared with the copy kept
        // aside.
        val text = library.readText()
        broken.startFresh()
        assertNull(broken.failure)
        // single() requires exactly one file named library-unreadable-…, and its content must
        // equal the unreadable original.
        assertEquals(text, store.root.listFiles { f -> f.name.startsWith("library-unreadable-") }!!.single().readText())
        // After startFresh, a store built anew loads the default draft.
        assertEquals(SignDraft(), SignStore(app).draft)
    }
}
