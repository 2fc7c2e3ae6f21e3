/*
 * Checks the crop geometry shared by the crop sheet and the background editor, along with
 * HomeBackgroundStore's read, save and import, using real SharedPreferences and files under
 * Robolectric. The crop takes a bitmap, an asset's zoom and pan, and the frame's aspect ratio. The
 * store keeps a portrait and landscape pair as JSON in its own preferences, falls back to the
 * older single background, and clamps values on read. It refuses both to read and to overwrite a
 * record it cannot parse.
 */
package com.belnefen.lightcontrol.ui.screens.home

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.belnefen.lightcontrol.ui.screens.mine.cropFeedbackScreenshot
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The crop geometry behind the crop sheet and the background editor, and the background store. */
@RunWith(RobolectricTestRunner::class)
class HomeBackgroundRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val store = HomeBackgroundStore(context)
    /**
     * The preferences file that holds the pair as JSON under key "pair"; the tests write it
     * directly to plant records.
     */
    private val pairPrefs = context.getSharedPreferences("belnefen_home_background_pair", Context.MODE_PRIVATE)

    @Test
    fun theCropIsWhatTheFrameShowsAtItsZoomAndPan() {
        // Left half red, right half green: 400 x 200.
        val image = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.GREEN)
            for (x in 0 until 200) for (y in 0 until 200) setPixel(x, y, Color.RED)
        }
        // A square frame covers the height: 200 x 200, panned to the left edge by x = 1, the right by -1.
        val left = cropFeedbackScreenshot(image, HomeBackgroundAsset("", x = 1f), 1f)
        assertEquals(200 to 200, left.width to left.height)
        assertEquals(Color.RED, left.getPixel(199, 100))
        assertEquals(Color.GREEN, cropFeedbackScreenshot(image, HomeBackgroundAsset("", x = -1f), 1f).getPixel(0, 100))
        // Zoom 2 halves the side; centred, it straddles the middle.
        val zoomed = cropFeedbackScreenshot(image, HomeBackgroundAsset("", zoom = 2f), 1f)
        assertEquals(100 to 100, zoomed.width to zoomed.height)
        assertEquals(Color.RED, zoomed.getPixel(49, 50))
        assertEquals(Color.GREEN, zoomed.getPixel(50, 50))
        // A 2:1 frame at zoom 1 takes the whole picture, as a bitmap of its own (the caller recycles it).
        val whole = cropFeedbackScreenshot(image, HomeBackgroundAsset(""), 2f)
        assertEquals(400 to 200, whole.width to whole.height)
        assertNotSame(image, whole)
    }

    @Test
    fun aStoredPairReadsBackClampedAndTheOldSingleBackgroundFillsBoth() {
        // Only the old single key is present, so read fills both portrait and landscape from it.
        context.getSharedPreferences("belnefen_home_style", Context.MODE_PRIVATE).edit()
            .putString("home_background_uri", "file:///old.jpg").commit()
        assertEquals(HomeBackgroundPair(HomeBackgroundAsset("file:///old.jpg"), HomeBackgroundAsset("file:///old.jpg")), store.read())
        // A null landscape survives the round trip.
        store.save(HomeBackgroundPair(HomeBackgroundAsset("file:///p.jpg", 2f, 0.5f, -0.5f), null))
        assertEquals(HomeBackgroundPair(HomeBackgroundAsset("file:///p.jpg", 2f, 0.5f, -0.5f), null), store.read())
        // Values out of range are clamped on read: zoom 9 becomes 3, x -4 becomes -1, and the
        // missing y defaults to 0.
        pairPrefs.edit().putString("pair", """{"portrait":{"uri":"file:///p.jpg","zoom":9,"x":-4},"landscape":null}""").commit()
        assertEquals(HomeBackgroundAsset("file:///p.jpg", 3f, -1f, 0f), store.read().portrait)
    }

    @Test
    fun anUnreadableRecordIsNeitherReadNorOverwritten() {
        // The empty uri is what makes this record unreadable.
        val broken = """{"portrait":{"uri":"","zoom":1}}"""
        pairPrefs.edit().putString("pair", broken).commit()
        assertThrows(IllegalStateException::class.java) { store.read() }
        // Saving is refused as well, and the stored text stays exactly as it was.
        assertThrows(IllegalStateException::class.java) { store.save(HomeBackgroundPair()) }
        assertEquals(broken, pairPrefs.getString("pair", null))
    }

    @Test
    fun anImportedPictureIsShrunkToAtMost2400AndStartsUnplaced() {
        val big = Bitmap.createBitmap(5000, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        val file = File(context.cacheDir, "big.png").apply { outputStream().use { big.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        val asset = store.import(Uri.fromFile(file))
        // The imported asset carries only its new uri, with default zoom and pan.
        assertEquals(HomeBackgroundAsset(asset.uri), asset)
        val saved = BitmapFactory.decodeFile(Uri.parse(asset.uri).path)
        // A 5000-pixel width comes back as 1250, a quarter, not 2400 itself; half would still be
        // 2500, over the limit.
        assertEquals(1250, saved.width)
    }
}
