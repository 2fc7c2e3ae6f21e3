package com.belnefen.lightcontrol

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belnefen.lightcontrol.stubs.Backend
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The root's jobs from MainActivity: the Main screen's tabs, the app's back and the review start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w390dp-h844dp-xxhdpi")
class RootNavigationTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val backend = Backend()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val opened = mutableListOf<ActivityScenario<MainActivity>>()

    @Before fun up() { backend.start() }
    @After fun down() { opened.forEach { it.close() }; backend.stop() }

    private fun start(debuggable: Boolean, reviewScreen: String? = null): ActivityScenario<MainActivity> {
        val flags = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        context.applicationInfo.flags = if (debuggable) flags or ApplicationInfo.FLAG_DEBUGGABLE else flags
        val intent = Intent(context, MainActivity::class.java)
        reviewScreen?.let { intent.putExtra("review_screen", it) }
        return ActivityScenario.launch<MainActivity>(intent).also { opened += it }
    }

    private fun back(scenario: ActivityScenario<MainActivity>) {
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    private fun loginShown() = rule.onAllNodes(hasContentDescription("登录输入框 手机号")).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun theTabsSwitchAndBackReturnsToTheFirstTab() {
        val app = start(debuggable = false)
        rule.onNodeWithText("灯光").assertIsSelected()
        rule.onNodeWithText("我的").performClick()
        rule.onNodeWithText("我的").assertIsSelected()
        rule.onNodeWithText("工具箱").performClick()
        rule.onNodeWithText("工具箱").assertIsSelected()
        back(app)
        rule.onNodeWithText("灯光").assertIsSelected()
    }

    @Test
    fun aReviewStartOpensItsScreenAndBackReturnsToMain() {
        val app = start(debuggable = true, reviewScreen = AppScreen.Login.name)
        rule.waitUntil(10_000) { loginShown() }
        back(app)
        assertTrue(!loginShown())
        rule.onNodeWithText("灯光").assertIsSelected()
    }

    @Test
    fun aReleaseStartIgnoresTheReviewExtra() {
        start(debuggable = false, reviewScreen = AppScreen.Login.name)
        rule.waitForIdle()
        assertTrue(!loginShown())
        assertTrue(rule.onAllNodes(hasText("灯光")).fetchSemanticsNodes().isNotEmpty())
    }
}
