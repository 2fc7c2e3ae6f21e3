/*
 * Exercises Light Studio through its Compose UI on a 390 × 844 dp screen. Two tests launch
 * MainActivity itself with no StudioScreen injected and check the creative-feature gate; the
 * player screen is covered only in the first of them. The other tests use studio() to replace the
 * activity's content with StudioScreen directly. They drive the landing list, editor, undo and
 * redo, start-time entry, import, markers, sharing and repeat groups by clicking visible texts.
 * Programs are saved before the screen opens, and many assertions read the store back to confirm
 * the screen persisted an edit. Every launched scenario is tracked in opened and closed in down().
 */
package com.belnefen.lightcontrol.studio

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belnefen.lightcontrol.AppScreen
import com.belnefen.lightcontrol.MainActivity
import com.belnefen.lightcontrol.auth.SharedPreferencesAuthTokenStore
import com.belnefen.lightcontrol.network.BelnefenApiClient
import com.belnefen.lightcontrol.signIn
import com.belnefen.lightcontrol.stubs.AndroidKeyStoreStandIn
import com.belnefen.lightcontrol.stubs.Backend
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Light Studio and Light Player from MainActivity, where the creative-feature gate refuses, then
 * the studio's jobs behind the gate, with StudioScreen shown directly.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w390dp-h844dp-xxhdpi")
class StudioJobsTest {
    /**
     * An empty rule, because ActivityScenario launches the activity and the rule only finds and
     * drives its nodes.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val backend = Backend()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val tokens = SharedPreferencesAuthTokenStore(context)
    /**
     * Uses the same LightStudio folder as the engine tests, so programs saved here are the ones
     * the landing list reads.
     */
    private val store by lazy { StudioStore(File(context.filesDir, "LightStudio")) }
    private val opened = mutableListOf<ActivityScenario<MainActivity>>()

    @Before fun up() {
        AndroidKeyStoreStandIn.install()
        backend.start()
        // The bundled example is taken as loaded, so the library holds only what a test saves.
        context.getSharedPreferences("LightStudio", Context.MODE_PRIVATE).edit().putBoolean("bundled-ai-music-demo", true).commit()
    }

    /**
     * Closes every scenario still held in opened before stopping the backend.
     */
    @After fun down() { opened.forEach { it.close() }; backend.stop() }

    private fun launch(intent: Intent) {
        // The debuggable flag is set before each launch, so MainActivity sees it from its first
        // start.
        context.applicationInfo.flags = context.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        opened += ActivityScenario.launch(intent)
    }

    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Each program gets a name, the given duration (8 s by default) and one 2 s purple clip at 0.
     */
    private fun program(title: String, durationMs: Int = 8_000) = StudioProgram.create(durationMs).changed { it.put("name", title) }
        .withClips(listOf(StudioClip(startMs = 0, durationMs = 2_000, color = StudioColor.purple)))

    /** StudioScreen as the gate shows it once the feature is granted, in the app's activity. */
    private fun studio(incoming: Uri? = null, onIncomingHandled: () -> Unit = {}) {
        // Launches MainActivity, then replaces its content with StudioScreen, so the screen runs
        // inside the app's activity but without the gate in front.
        launch(Intent(context, MainActivity::class.java))
        opened.last().onActivity { it.setContent {
        StudioScreen(
            playerMode = false, fineMode = false, studioMode = "", studioApi = BelnefenApiClient(tokens),
            hasControlTarget = false, controlTargetSummary = "", incomingProgram = incoming,
            onIncomingHandled = onIncomingHandled, studioImage = null, prepareOutput = { false }, editor = true,
            onEditorChange = {}, onOpenDeviceSync = {}, onFrame = { false }, onCancelPending = {}, onTurnOff = {}, onBack = {},
        )
        } }
    }

    @Test
    fun lightStudioAndLightPlayerShowTheGateWhichRefuses() {
        // Signs in first, so the gate gets as far as its refusal. The signed-out case is checked
        // in the incoming-file test.
        backend.signIn(context, "13500135000", "test-device")
        for ((screen, title) in listOf(AppScreen.LightStudio to "夭光编光器", AppScreen.LightPlayer to "灯光唱片机")) {
            // The review_screen extra carries the AppScreen name of the screen to open.
            launch(Intent(context, MainActivity::class.java).putExtra("review_screen", screen.name))
            waitForText(title)
            waitForText("该功能当前不可用")
            // removeLast takes each scenario out of opened and closes it before the next launch,
            // so down() does not close it again.
            opened.removeLast().close()
        }
    }

    @Test
    fun anIncomingProgramFileOpensLightStudio() {
        // A VIEW intent with a content URI while signed out; the test never calls signIn.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("content://downloads/night-drive"), context, MainActivity::class.java))
        // Signed out, the gate in front of the studio asks for an account.
        waitForText("夭光编光器")
        waitForText("请先登录账号")
    }

    @Test
    fun theLandingListsTheLibrary() {
        store.save(program("晚风"))
        store.save(program("星河"))
        studio()
        waitForText("晚风")
        waitForText("星河")
        // The trash label shows a count of zero.
        waitForText("回收站（0）")
    }

    @Test
    fun aProgramOpensInTheEditor() {
        store.save(program("晚风"))
        studio()
        waitForText("晚风")
        rule.onNodeWithText("晚风").performClick()
        waitForText("灯光预览")
    }

    @Test
    fun anEditInTheEditorIsUndoneAndRedone() {
        store.save(program("晚风"))
        studio()
        waitForText("晚风")
        rule.onNodeWithText("晚风").performClick()
        waitForText("音乐起点与偏移")
        // Opens the start-and-offset panel that holds the offset buttons.
        rule.onNodeWithText("音乐起点与偏移").performScrollTo().performClick()
        // The lights' offset moved by a tenth of a second is one edit.
        rule.onNodeWithText("+0.1").performScrollTo().performClick()
        // The panel's own undo button becomes enabled once the offset has changed.
        rule.onNodeWithText("撤销上次调整").performScrollTo().assertIsEnabled()
        rule.onNodeWithContentDescription("关闭").performClick()
        // With the panel closed, the toolbar undo reverts the single edit and then disables
        // itself, because there is only one edit to undo.
        rule.onNodeWithText("↶").performScrollTo().assertIsEnabled().performClick()
        rule.onNodeWithText("↶").assertIsNotEnabled()
        // Redo reapplies the edit. After that, undo is enabled again and redo is disabled.
        rule.onNodeWithText("↷").assertIsEnabled().performClick()
        rule.onNodeWithText("↶").assertIsEnabled()
        rule.onNodeWithText("↷").assertIsNotEnabled()
    }

    @Test
    fun aStartTimeTypedKeyByKeyIsAppliedAsTyped() {
        openInEditor("晚风", durationMs = 20_000)
        waitForText("音乐起点与偏移")
        fun calibration() = rule.onNodeWithText("音乐起点与偏移").performScrollTo().performClick()
        // The field is found by its set-text action and its hint text, not by its value, which
        // changes as the test types.
        val field = rule.onNode(hasSetTextAction() and hasText("或直接输入秒数"))
        // Compares the exact editable text, so "12" and "12.0" count as different.
        val shows = { text: String -> field.assert(SemanticsMatcher.expectValue(SemanticsProperties.EditableText, AnnotatedString(text))) }
        calibration()
        field.performTextClearance()
        // "1" is applied at once; the next key makes it 12 s, not 1.02 s.
        field.performTextInput("1")
        // Waiting for idle between the keys lets "1" be applied before "2" arrives. That is the
        // case that must still produce 12.
        rule.waitForIdle()
        field.performTextInput("2")
        rule.waitForIdle()
        shows("12")
        rule.onNodeWithContentDescription("关闭").performClick()
        calibration()
        // Reopening the panel shows the stored value formatted with one decimal place.
        shows("12.0")
    }

    @Test
    fun anIncomingProgramIsImportedAndOpenedInTheEditor() {
        // The bundle is written with keys from StudioKeyService, so StudioScreen can import it.
        val keys = StudioKeyService(context, BelnefenApiClient(tokens)).keys
        val bundle = File(context.cacheDir, "night-drive.bundle")
        StudioBundle.write(bundle, program("夜行").changed { it.getJSONObject("song").put("title", "夜行").put("artist", "Belnefen").put("version", "1") }, keys)
        val uri = Uri.parse("content://downloads/night-drive")
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { bundle.inputStream() }
        var handled = false
        // handled becomes true once StudioScreen calls onIncomingHandled for the passed URI.
        studio(uri) { handled = true }
        rule.waitUntil(10_000) { handled }
        waitForText("灯光预览")
        // The store then holds exactly one program, titled from the bundle's song.
        assertEquals(listOf("夜行"), store.list().programs.map { it.title })
    }

    private fun openInEditor(title: String, durationMs: Int = 8_000) {
        store.save(program(title, durationMs))
        studio()
        waitForText(title)
        rule.onNodeWithText(title).performClick()
        waitForText("灯光预览")
    }

    @Test
    fun aMusicMarkerIsAddedAtThePlayhead() {
        openInEditor("晚风")
        rule.onNodeWithText("音乐标记").performScrollTo().performClick()
        rule.onNodeWithText("在播放位置添加标记").performClick()
        // Reads the markers of the only saved program straight from the store on every poll.
        val markers = { StudioShareCodec.resolvedMarkers(store.list().programs.single()) }
        // The playhead has not moved, so the added marker must sit at 0 ms.
        rule.waitUntil(10_000) { markers().map { it.getInt("timeMs") } == listOf(0) }
    }

    @Test
    fun aProgramIsSharedThroughTheChooserAsAStudioShareFile() {
        // A shared program names its song.
        store.save(program("晚风").changed { it.getJSONObject("song").put("title", "晚风").put("artist", "Belnefen").put("version", "1") })
        studio()
        waitForText("晚风")
        rule.onNodeWithText("晚风").performClick()
        waitForText("灯光预览")
        rule.onNodeWithContentDescription("分享节目").performClick()
        // Chooses the lights-only .ledtape share format.
        rule.onNodeWithText("仅分享灯光 · ZIP (.ledtape)").performClick()
        var started: Intent? = null
        // Polls the activity's next started intent on its thread until the chooser has been
        // started.
        rule.waitUntil(10_000) { opened.last().onActivity { started = shadowOf(it).nextStartedActivity }; started != null }
        assertEquals(Intent.ACTION_CHOOSER, started!!.action)
        @Suppress("DEPRECATION") val send = started!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        @Suppress("DEPRECATION") val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", stream.scheme)
        // The shared stream is a content URI served under the app's studioshare authority.
        assertEquals("com.belnefen.lightcontrol.studioshare", stream.authority)
    }

    @Test
    fun theRepeatPanelListsTheProgramsRepeatGroups() {
        // A repeat that maps 0–2 s onto 4–6 s, with anchors pairing each source edge with its
        // target edge.
        val section = StudioRepeat(source = StudioRange(0, 2_000), target = StudioRange(4_000, 6_000), similarity = 0.9,
            anchors = listOf(StudioAnchor(0, 4_000), StudioAnchor(2_000, 6_000)))
        // Saves one repeat group with a single member in the "suggested" state.
        store.save(StudioRepeatGroups.set(program("副歌"), listOf(StudioRepeatGroup(source = section.source, members = listOf(StudioRepeatMember(section, "suggested"))))))
        studio()
        waitForText("副歌")
        rule.onNodeWithText("副歌").performClick()
        waitForText("灯光预览")
        rule.onNodeWithText("重复段落").performScrollTo().performClick()
        waitForText("重复组 1")
        // A suggested member set to follow is saved following its source.
        rule.onNodeWithText("建立跟随").performScrollTo().performClick()
        // After "建立跟随" is clicked, the member's state must reach "following" in the saved program.
        rule.waitUntil(10_000) { store.list().programs.single().repeatGroups.single().members.single().state == "following" }
    }
}
