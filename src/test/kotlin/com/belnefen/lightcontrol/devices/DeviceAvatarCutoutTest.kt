/*
 * Runs the device avatar cut-out on PNG pictures drawn in the app's files directory. It also
 * checks the helpers that map a cut-out back to its original and delete it. picture() paints a
 * 400×400 light-grey square, with a magenta disc of radius 90 in the middle when a subject is
 * wanted. Native graphics mode is set so the bitmaps hold real pixels that can be read back.
 */
package com.belnefen.lightcontrol.devices

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.belnefen.lightcontrol.ui.screens.home.HomeBackgroundAsset
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The device avatar cut-out with the shipped model, and the pictures it refuses. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DeviceAvatarCutoutTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Each name gives a separate file, so the tests' sources do not overwrite each other.
     */
    private fun picture(name: String, subject: Boolean): HomeBackgroundAsset {
        val bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.rgb(235, 235, 240))
        if (subject) canvas.drawCircle(200f, 200f, 90f, Paint().apply { color = Color.rgb(200, 30, 120) })
        val file = File(context.filesDir, name)
        // PNG keeps the drawn colours exact, so the flat picture really has no edge to find.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return HomeBackgroundAsset(Uri.fromFile(file).toString())
    }

    @Test
    fun aClearSubjectIsCutOutKeepingTheOriginalBesideIt() {
        val source = picture("photo.png", subject = true)
        val cutout = runBlocking { cutoutDeviceAvatar(context, source) }
        val file = File(Uri.parse(cutout.uri).path!!)
        val image = file.inputStream().use(BitmapFactory::decodeStream)
        // The cut-out comes out 768 pixels wide, whatever the 400-pixel source.
        assertEquals(768, image.width)
        // The subject in the middle stays, the plain background around it turns clear.
        assertTrue(Color.alpha(image.getPixel(384, 384)) > 200)
        assertTrue(Color.alpha(image.getPixel(20, 20)) < 30)
        // The cut-out remembers the exact asset it was made from.
        assertEquals(source, originalDeviceAvatar(context, cutout))
        discardDeviceAvatarCutout(context, cutout)
        assertFalse(file.exists())
        // Discarding removes both the PNG and the .json file stored beside it.
        assertFalse(File("${file.path}.json").exists())
    }

    @Test
    fun aPictureWithoutASubjectIsRefusedAndLeavesNoFile() {
        val flat = picture("flat.png", subject = false)
        // runBlocking rethrows the exception from the suspend call, so assertThrows sees it
        // directly.
        val error = assertThrows(IllegalArgumentException::class.java) { runBlocking { cutoutDeviceAvatar(context, flat) } }
        assertEquals("没有识别到清晰主体，请换一张主体更明显的图片。", error.message)
        // listFiles() is null when the folder was never created; orEmpty() makes that count as
        // empty too.
        assertTrue(File(context.filesDir, "DeviceAvatars").listFiles().orEmpty().isEmpty())
    }

    @Test
    fun onlyAnAppCutoutHasAnOriginal() {
        // A picture that is not one of the app's cut-outs, and a null asset, both have no
        // original.
        assertNull(originalDeviceAvatar(context, picture("plain.png", subject = true)))
        assertNull(originalDeviceAvatar(context, null))
    }
}
