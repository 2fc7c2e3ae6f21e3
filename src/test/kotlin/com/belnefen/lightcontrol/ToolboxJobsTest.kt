/*
 * Exercises the toolbox screens in MainActivity against a Backend serving two published tutorials.
 * Screens are reached either by a debuggable review start or, as a user would, through the Toolbox
 * tab. open sets FLAG_DEBUGGABLE and passes the screen name, while toolboxTab clears the flag and
 * taps the tab. Checks count nodes whose text contains a string, and waits poll for up to ten
 * seconds. backend.received lets tests check that a request with a given path, such as a cover
 * image or an unlock call, arrived.
 */
package com.belnefen.lightcontrol

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belnefen.lightcontrol.stubs.Backend
import com.belnefen.lightcontrol.stubs.content
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The toolbox jobs as MainActivity joins them, the tutorials and their media from the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w390dp-h844dp-xxhdpi")
class ToolboxJobsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val backend = Backend()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Every launched scenario, closed in down before the Backend stops.
     */
    private val opened = mutableListOf<ActivityScenario<MainActivity>>()

    @Before fun up() {
        backend.start()
        // The titles and bodies differ, so "手环" matches only the second tutorial.
        backend.content.publish("t1", "应援棒换电池", "入门", "维护", "拆开后盖更换纽扣电池。", 0xFF22C55E.toInt())
        backend.content.publish("t2", "手环灯效同步", "进阶", "灯效", "让手环跟随应援棒变色。", 0xFF1677FF.toInt())
    }
    @After fun down() { opened.forEach { it.close() }; backend.stop() }

    private fun open(screen: AppScreen) {
        // Only sets the flag, since open always wants the review extra honoured.
        context.applicationInfo.flags = context.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        opened += ActivityScenario.launch(Intent(context, MainActivity::class.java).putExtra("review_screen", screen.name))
    }

    /**
     * Uses substring matching, so a count of 1 means the text occurs on exactly one node.
     */
    private fun count(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().size

    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(10_000) { condition() }

    @Test
    fun theCategoryListsTheTutorialsAndADetailShowsItsServedCover() {
        open(AppScreen.ToolboxCategory)
        waitFor { count("应援棒换电池") == 1 && count("手环灯效同步") == 1 }
        rule.onNode(hasText("应援棒换电池")).performClick()
        waitFor { count("拆开后盖更换纽扣电池") == 1 }
        waitFor { rule.onAllNodes(hasContentDescription("教程封面")).fetchSemanticsNodes().isNotEmpty() }
        // Opening the detail must have fetched t1's cover from the Backend.
        assertEquals(true, backend.received.any { it.path == "/media/cover-t1.png" })
    }

    @Test
    fun theSearchPromptsThenMatchesTheTypedWord() {
        open(AppScreen.ToolboxSearch)
        waitFor { count("输入关键词开始搜索") == 1 }
        // Waits until the search has requested the product list, so the typing below happens after
        // that load began.
        waitFor { backend.received.any { it.path?.contains("/products?") == true } }
        rule.onNode(hasSetTextAction()).performTextInput("手环")
        waitFor { count("手环灯效同步") == 1 }
        // Only the second tutorial contains the typed word.
        assertEquals(0, count("应援棒换电池"))
        // performTextInput adds to the field, so it now holds "手环xyz", which matches no tutorial.
        rule.onNode(hasSetTextAction()).performTextInput("xyz")
        waitFor { count("暂无匹配教程") == 1 }
    }

    @Test
    fun backFromAFoundTutorialReturnsToTheSearch() {
        open(AppScreen.ToolboxSearch)
        rule.onNode(hasSetTextAction()).performTextInput("手环")
        waitFor { count("手环灯效同步") == 1 }
        rule.onNode(hasText("手环灯效同步")).performClick()
        waitFor { count("让手环跟随应援棒变色") == 1 }
        opened.single().onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // Back closes the detail and shows the result list again, and the search field is still
        // there.
        waitFor { count("手环灯效同步") == 1 && count("让手环跟随应援棒变色") == 0 }
        rule.onNode(hasSetTextAction()).assertExists()
    }

    /** MainActivity as a user starts it, on the Toolbox tab. */
    private fun toolboxTab(): ActivityScenario<MainActivity> {
        // Clears the flag, so a debuggable start left over from open does not affect this launch.
        context.applicationInfo.flags = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        val app = ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java)).also { opened += it }
        rule.onNodeWithText("工具箱").performClick()
        // The "百宝箱" title marks the toolbox content as loaded.
        waitFor { count("百宝箱") == 1 }
        return app
    }

    /**
     * Requiring a click action skips non-clickable nodes with the same text.
     */
    private fun tapEntry(title: String) = rule.onNode(hasText(title) and hasClickAction()).performScrollTo().performClick()

    @Test
    fun theLedSignOpensFromTheToolboxAndBackReturnsThere() {
        val app = toolboxTab()
        tapEntry("LED 灯牌")
        // The LED sign screen replaces the toolbox, leaving its own title as the only match.
        waitFor { count("搜索教程") == 0 && count("LED 灯牌") == 1 }
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor { count("搜索教程") == 1 }
    }

    @Test
    fun lightStudioFromTheToolboxShowsItsGateWhichReturnsThere() {
        toolboxTab()
        tapEntry("夭光编光器")
        // When signed out, the studio shows its login gate, whose return button goes back to the
        // toolbox.
        waitFor { count("请先登录账号，再开启创作工具。") == 1 }
        rule.onNodeWithText("返回百宝箱").performClick()
        waitFor { count("搜索教程") == 1 }
    }

    @Test
    fun aLongPressOnTheTitleOpensTheUnlockAndAPasscodeIsRefused() {
        // Signed in before launch; the unlock attempt below must then reach the Backend's
        // feature-access path.
        backend.signIn(context, "13500135000")
        val app = toolboxTab()
        // The dialog's window is drawn by hand (see untilDrawn).
        rule.mainClock.autoAdvance = false
        // The long press is sent as a semantics action, not as a touch gesture.
        rule.onNodeWithText("百宝箱").performSemanticsAction(SemanticsActions.OnLongClick)
        rule.untilDrawn(app) { count("开启创作功能") == 1 }
        rule.onNode(hasSetTextAction()).performTextInput("123456")
        rule.untilDrawn(app) { true }
        rule.onNodeWithText("开启").performSemanticsAction(SemanticsActions.OnClick)
        // A wrong passcode is refused with an error message after the unlock request has been
        // sent.
        rule.untilDrawn(app) { count("功能密码不正确") == 1 }
        assertEquals(true, backend.received.any { it.path?.endsWith("/feature-access/unlock") == true })
    }

    @Test
    fun theTutorialsEntryListsTheTutorials() {
        toolboxTab()
        tapEntry("教程")
        // The tutorials entry leaves the toolbox and lists both published tutorials.
        waitFor { count("搜索教程") == 0 && count("应援棒换电池") == 1 && count("手环灯效同步") == 1 }
    }
}
