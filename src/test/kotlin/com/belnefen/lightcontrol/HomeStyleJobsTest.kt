package com.belnefen.lightcontrol

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.belnefen.lightcontrol.stubs.Backend
import com.belnefen.lightcontrol.ui.screens.home.HomeBackgroundStore
import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The home style settings from MainActivity (opened through its review_screen extra). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w390dp-h844dp-xxhdpi")
class HomeStyleJobsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule
    val rule = run {
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val intent = Intent(app, MainActivity::class.java).putExtra("review_screen", AppScreen.HomeStyleSettings.name)
        AndroidComposeTestRule(ActivityScenarioRule<MainActivity>(intent)) { scenarioRule ->
            var activity: MainActivity? = null
            scenarioRule.scenario.onActivity { activity = it }
            activity!!
        }
    }

    private fun pickImage(file: File) {
        rule.onNodeWithText("选择图片").performClick()
        rule.waitForIdle()
        val shadow = shadowOf(rule.activity)
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        val uri = Uri.parse("content://com.belnefen.test.documents/${file.name}")
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        rule.runOnUiThread { shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri)) }
    }

    @Test
    fun aPickedBackgroundIsCroppedForBothOrientationsAndItsOpacityKept() {
        val wide = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        val file = File(app.cacheDir, "wide.png").apply { outputStream().use { wide.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        rule.onNodeWithText("自定义背景").performScrollTo().performClick()
        rule.onNodeWithText("裁切竖屏背景").assertExists()
        pickImage(file)
        rule.waitUntil(10_000) { runCatching { rule.onNodeWithText("下一步").assertIsEnabled() }.isSuccess }
        // A drag to the right pans the wide picture in the tall portrait frame towards its left edge.
        rule.onRoot().performTouchInput { swipe(center, center + Offset(150f, 0f), 300) }
        rule.onNodeWithText("下一步").performClick()
        rule.onNodeWithText("裁切横屏背景").assertExists()
        rule.onNodeWithText("保存").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("背景已保存")).fetchSemanticsNodes().isNotEmpty() }

        val pair = HomeBackgroundStore(app).read()
        val portrait = pair.portrait!!
        assertTrue(portrait.uri, Regex("file:.*/HomeBackgrounds/background-[0-9a-f-]{36}\\.jpg").matches(portrait.uri))
        assertTrue("panned ${portrait.x}", portrait.x > 0f)
        assertEquals(portrait.copy(zoom = 1f, x = 0f, y = 0f), pair.landscape)

        // The picture's own opacity is enabled now that a custom background exists; it is kept for the home.
        val sliders = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        sliders[1].performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        rule.onNodeWithText("50%").assertExists()
        assertEquals(0.5f, homeStylePreferences(app).getFloat("image-opacity", 1f))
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
