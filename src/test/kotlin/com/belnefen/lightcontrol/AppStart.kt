package com.belnefen.lightcontrol

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.belnefen.lightcontrol.stubs.Backend
import java.io.File
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start on the host: Robolectric launches MainActivity as a phone would, and the screen
 * it shows is written to target/screens/main.png, with the backend stand-in up. Run it with the
 * README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w390dp-h844dp-xxhdpi")
class AppStart {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = File("target/screens/main.png").apply { parentFile?.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen ${bitmap.width}x${bitmap.height} -> $out")
    }

    companion object {
        private val backend = Backend()

        @JvmStatic @BeforeClass
        fun up() {
            backend.start()
        }

        @JvmStatic @AfterClass
        fun down() {
            backend.stop()
        }
    }
}
