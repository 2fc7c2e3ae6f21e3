/*
 * Drives MainActivity's LED sign screen through Compose test APIs. Results are checked in the
 * draft that SignStore persists and, for motion, in the pixels of the rendered preview. Native
 * graphics mode makes view.draw produce real pixels, and a fixed phone size keeps the layout
 * stable. Helpers scroll each node into view before acting and bring a sideways row on screen
 * before the chip inside it. The document picker is answered by registering a content URI whose
 * stream is a local file. One Backend runs for the whole class.
 */
package com.belnefen.lightcontrol.ui.screens.sign

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.belnefen.lightcontrol.MainActivity
import com.belnefen.lightcontrol.stubs.Backend
import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The LED sign screen's jobs, opened from MainActivity through its review_screen extra. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w390dp-h844dp-xxhdpi")
class LightSignScreenTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule
    val rule = run {
        // The review extra is honoured only by debuggable builds.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val intent = Intent(app, MainActivity::class.java).putExtra("review_screen", "LightSign")
        AndroidComposeTestRule(ActivityScenarioRule<MainActivity>(intent)) { scenarioRule ->
            var activity: MainActivity? = null
            scenarioRule.scenario.onActivity { activity = it }
            activity!!
        }
    }

    /**
     * Builds a new SignStore on each call, so assertions see what was persisted rather than what
     * the screen holds.
     */
    private fun saved() = SignStore(app).draft
    private fun node(text: String) = rule.onNodeWithText(text).performScrollTo()
    private fun described(text: String) = rule.onNodeWithContentDescription(text).performScrollTo()

    /** A chip or swatch in a sideways row: the row is brought on screen first, then the item in it. */
    private fun inRow(item: SemanticsMatcher): SemanticsNodeInteraction {
        // Scrolling the page to the row that contains the item comes first; only then can the
        // second scroll reach the item inside the row.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange) and hasAnyDescendant(item)).performScrollTo()
        return rule.onNode(item).performScrollTo()
    }
    /**
     * The value is passed straight to the slider's progress action, in the slider's own units,
     * such as 150 for the font size.
     */
    private fun SemanticsNodeInteraction.setSlider(value: Float) = performSemanticsAction(SemanticsActions.SetProgress) { it(value) }
    private fun textField() = rule.onNode(hasSetTextAction()).performScrollTo()

    /**
     * Draws the whole decor view into a bitmap and cuts out the preview's window bounds; this
     * relies on the native graphics mode set on the class.
     */
    private fun preview(): Bitmap {
        val view = rule.activity.window.decorView
        val all = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(all))
        val box = rule.onNodeWithContentDescription("灯牌预览", substring = true).fetchSemanticsNode().boundsInWindow
        return Bitmap.createBitmap(all, box.left.toInt(), box.top.toInt(), box.width.toInt(), box.height.toInt())
    }

    private fun pickImage(button: String, file: File) {
        node(button).performClick()
        rule.waitForIdle()
        val shadow = shadowOf(rule.activity)
        // Takes the intent the click started; the assertion checks that it opened the document
        // picker.
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        // The picked document is served by the content resolver, as a document provider would.
        val uri = Uri.parse("content://com.belnefen.test.documents/${file.name}")
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        // Delivering the result on the UI thread lets the activity's result handling run as it
        // would after a real pick.
        rule.runOnUiThread { shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri)) }
    }

    private fun png(width: Int, height: Int): File {
        // A solid red PNG whose file name includes its size, so the logo and the photo are
        // different files.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        return File(app.cacheDir, "pick-${width}x$height.png").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    @Test
    fun typedTextScrollsOnTheSign() {
        textField().performTextReplacement("HELLO SIGN")
        rule.onNodeWithContentDescription("灯牌预览 HELLO SIGN").assertExists()
        assertEquals("HELLO SIGN", saved().text)
        // From here the clock only moves when the test moves it, so the two snapshots are exactly
        // 600 ms of animation apart and must differ.
        rule.mainClock.autoAdvance = false
        node("暂停").performClick()
        rule.mainClock.advanceTimeByFrame()
        node("播放").performClick()
        rule.mainClock.advanceTimeBy(600)
        val before = preview()
        rule.mainClock.advanceTimeBy(600)
        val after = preview()
        assertFalse("the text moves", before.sameAs(after))
    }

    @Test
    fun textSizeAndFontChange() {
        // The font-size slider is set to 150, which is stored as is; bold must start on, since one
        // click leaves it off.
        described("字号").setSlider(150f)
        inRow(hasText("衬线 Serif")).performClick()
        described("粗体").performClick()
        rule.waitForIdle()
        val draft = saved()
        assertEquals(150f, draft.fontSize)
        assertEquals("serif", draft.font)
        assertFalse(draft.bold)
    }

    @Test
    fun coloursChangeFromSwatchesAndCustomEntry() {
        node("颜色 · 文字、背景与发光").performClick()
        // Swatches are found by colour in their description; the custom background entry opens a
        // field prefilled with #001122, and 确定 stores #123456.
        inRow(hasContentDescription("文字色 #FF0000")).performClick()
        described("背景色 自定义").performClick()
        rule.onNode(hasSetTextAction() and hasText("#001122")).performTextReplacement("#123456")
        rule.onNodeWithText("确定").performClick()
        rule.waitForIdle()
        assertEquals("#FF0000", saved().foreground)
        assertEquals("#123456", saved().background)
    }

    @Test
    fun motionDirectionAndSpeedChange() {
        node("运动 · 方向、速度与闪烁").performClick()
        inRow(hasText("向上")).performClick()
        // Slider position 100 is stored as speed 2.
        described("滚动速度").setSlider(100f)
        rule.waitForIdle()
        assertEquals("up", saved().direction)
        assertEquals(2f, saved().speed, 0.001f)
    }

    @Test
    fun ledLookChanges() {
        node("LED · 点阵覆盖").performClick()
        described("反相").performClick()
        described("LED 尺寸").setSlider(200f)
        described("LED 不透明度").setSlider(60f)
        rule.waitForIdle()
        val draft = saved()
        assertTrue(draft.ledInverted)
        // LED size and opacity keep the slider values as given.
        assertEquals(200f, draft.ledScale)
        assertEquals(60f, draft.ledOpacity)
    }

    @Test
    fun logoAndBackgroundPhotoAreImported() {
        pickImage("选择 Logo", png(300, 100))
        // Import finishes asynchronously, so the test waits up to 15 s for the logo switch to
        // appear.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("显示 Logo").fetchSemanticsNodes().isNotEmpty() }
        node("背景照片").performClick()
        pickImage("选择背景照片", png(400, 200))
        rule.waitUntil(15_000) { rule.onAllNodesWithText("照片暗度").fetchSemanticsNodes().isNotEmpty() }
        rule.waitForIdle()
        val draft = saved()
        // The logo is stored as PNG and the background photo as JPEG, both as files under the
        // store's root.
        assertTrue(draft.logo.endsWith(".png") && File(SignStore(app).root, draft.logo).isFile)
        assertTrue(draft.image.endsWith(".jpg") && File(SignStore(app).root, draft.image).isFile)
    }

    @Test
    fun signSavedAsPresetOpensAgain() {
        // Saving a favourite, typing other text and then tapping the favourite must bring its text
        // back.
        textField().performTextReplacement("常用一")
        node("保存为常用语").performClick()
        textField().performTextReplacement("别的话")
        node("常用一").performClick()
        rule.waitForIdle()
        assertEquals("常用一", saved().text)
        assertEquals(listOf("常用一"), SignStore(app).favorites.map { it.text })
        // A built-in preset from the menu replaces the text and settings.
        node("预设").performClick()
        rule.onNodeWithText("霓虹").performClick()
        rule.waitForIdle()
        // A built-in preset replaces the whole draft, which must then equal SignDraft.preset.
        assertEquals(SignDraft.preset("霓虹"), saved())
        // Picked again after an edit, it replaces them again.
        textField().performTextReplacement("改过")
        node("预设").performClick()
        rule.onNodeWithText("霓虹").performClick()
        rule.waitForIdle()
        assertEquals(SignDraft.preset("霓虹"), saved())
    }

    @Test
    fun emptyTextAndFailedImportShowTheirMessages() {
        // Whitespace alone counts as empty: the hint shows and saving as a favourite is disabled.
        textField().performTextReplacement("  ")
        node("输入话语或艺人名字后即可展示").assertExists()
        node("保存为常用语").assertIsNotEnabled()
        // A .png name with text content makes the import fail with the unreadable-image message,
        // leaving the logo empty.
        val notImage = File(app.cacheDir, "note.png").apply { writeText("not a picture") }
        pickImage("选择 Logo", notImage)
        rule.waitUntil(15_000) { rule.onAllNodesWithText("图片无法读取").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("", saved().logo)
    }

    @Test
    fun fullscreenShowsTheSignInLandscapeWithItsSettings() {
        // Recorded here because leaving fullscreen must restore this exact orientation.
        val before = rule.activity.requestedOrientation
        node("全屏").performClick()
        rule.waitForIdle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, rule.activity.requestedOrientation)
        val sign = rule.onNodeWithContentDescription("灯牌预览", substring = true)
        // In fullscreen the sign spans the full window width.
        assertEquals(rule.activity.window.decorView.width.toFloat(), sign.fetchSemanticsNode().boundsInWindow.width)
        // Tapping the sign opens its settings sheet; closing it and leaving fullscreen must
        // restore the orientation and the fullscreen button.
        sign.performClick()
        rule.onNodeWithText("灯牌设置").assertExists()
        rule.onNodeWithText("关闭").performClick()
        rule.onNodeWithText("退出全屏").performClick()
        rule.waitForIdle()
        assertEquals(before, rule.activity.requestedOrientation)
        node("全屏").assertExists()
    }

    companion object {
        /**
         * One Backend serves every test: it is started before the first test and stopped after the
         * last.
         */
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
