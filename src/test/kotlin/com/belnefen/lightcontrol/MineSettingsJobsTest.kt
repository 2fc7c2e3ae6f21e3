/*
 * Launches MainActivity against Backend and checks the mine and settings jobs. These are theme
 * colour and dark appearance, check-in, member level, feedback, password, logout, account
 * deletion, cache clearing and the notification permission. open() starts on a given screen
 * through the review_screen extra with the debuggable flag set, while start() clears the flag and
 * launches with no extra. Tests that need an account sign in on Backend before launching, then
 * check the account's record there. Every scenario launched is closed after the test, and Backend
 * is stopped after that.
 */
package com.belnefen.lightcontrol

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belnefen.lightcontrol.auth.SharedPreferencesAuthSessionStore
import com.belnefen.lightcontrol.stubs.Backend
import com.belnefen.lightcontrol.stubs.accounts
import com.belnefen.lightcontrol.ui.screens.settings.ThemeTones
import org.junit.After
import android.Manifest
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import android.graphics.Bitmap
import android.graphics.Canvas

/** The mine and settings jobs as MainActivity joins them, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w390dp-h844dp-xxhdpi")
class MineSettingsJobsTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * A new Backend is made for each test instance, so the shared phone number starts from a fresh
     * account every time.
     */
    private val backend = Backend()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val sessions = SharedPreferencesAuthSessionStore(context)
    private val phone = "13600136001"
    private val opened = mutableListOf<ActivityScenario<MainActivity>>()

    @Before fun up() { backend.start() }
    @After fun down() { opened.forEach { it.close() }; backend.stop() }

    private fun open(screen: AppScreen) {
        context.applicationInfo.flags = context.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        opened += ActivityScenario.launch(Intent(context, MainActivity::class.java).putExtra("review_screen", screen.name))
    }

    /** MainActivity as a user starts it. */
    private fun start() {
        // Clears the debuggable flag that open() may have set earlier in the process.
        context.applicationInfo.flags = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        opened += ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Matches substrings, so a label inside a longer text counts as shown.
     */
    private fun shows(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(10_000) { condition() }

    @Test
    fun aTypedThemeColourBecomesTheAppsThemeAndIsKept() {
        open(AppScreen.ThemeColors)
        // The first node showing the default #8B5CF6 opens the colour entry, whose text field then
        // takes the new value.
        rule.onAllNodes(hasText("#8B5CF6")).onFirst().performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("#E53935")
        // The header row shows the root's tones, so it turns only when the app's theme state takes the colour.
        waitFor { rule.onAllNodes(hasText("#E53935")).fetchSemanticsNodes().size == 2 }
        // ThemeTones.load reads the colour back from the context, so it is kept outside the
        // composition.
        assertEquals(Color(0xFFE53935), ThemeTones.load(context).primary)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aDarkAppearanceIsKeptAfterARestart() {
        // The appearance row's free end shows the theme's surface.
        fun ground(): Int {
            // The sampled pixel sits 2 px inside the row's right edge, at its vertical centre, in
            // window coordinates.
            val box = rule.onNodeWithText("外观").fetchSemanticsNode().boundsInWindow
            var pixel = 0
            opened.last().onActivity {
                // The decor view is drawn into a bitmap of its own size; native graphics mode
                // makes the drawing produce real pixels.
                val screen = Bitmap.createBitmap(it.window.decorView.width, it.window.decorView.height, Bitmap.Config.ARGB_8888)
                it.window.decorView.draw(Canvas(screen))
                pixel = screen.getPixel(box.right.toInt() - 2, box.center.y.toInt())
            }
            return pixel
        }
        open(AppScreen.ThemeColors)
        val light = ground()
        rule.onNodeWithText("外观").performClick()
        rule.onNodeWithText("深色").performClick()
        rule.waitForIdle()
        val dark = ground()
        assertNotEquals(light, dark)
        // The first activity is closed and dropped before the same screen opens again, so ground()
        // samples the new one.
        opened.removeAt(0).close()
        open(AppScreen.ThemeColors)
        assertEquals(dark, ground())
    }

    @Test
    fun theDailyCheckInIsRecordedByTheAccountService() {
        val userId = backend.signIn(context, phone)
        open(AppScreen.Checkin)
        // The button reads "账号积分同步中" until the account's points are read.
        waitFor { runCatching { rule.onNode(hasScrollAction()).performScrollToNode(hasText("立即签到", substring = true)) }.isSuccess }
        rule.onNode(hasText("立即签到", substring = true)).performClick()
        waitFor { backend.received.any { it.method == "POST" && it.path?.endsWith("/me/check-in") == true } }
        waitFor { shows("已签到") }
        // One check-in leaves the account on Backend with a single point.
        assertEquals(1, backend.accounts.users.getValue(userId).points)
    }

    @Test
    fun theMemberScreenShowsTheAccountsLevel() {
        val userId = backend.signIn(context, phone)
        // Growth is set on Backend before launch, so the member screen must read it from the
        // account to show 成长值 200.
        backend.accounts.users.getValue(userId).growth = 200
        start()
        rule.onNodeWithText("我的").performClick()
        rule.onNodeWithText("功能预告 · VIP 暂未开放").performClick()
        waitFor { shows("成长值 200") }
        assertEquals(true, shows("星点成长"))
        assertEquals(false, shows("未检查"))
    }

    @Test
    fun feedbackIsSentWithTheSessionAndAnEmptyDescriptionIsNot() {
        val userId = backend.signIn(context, phone)
        open(AppScreen.Feedback)
        waitFor { shows("提交反馈") }
        // With an empty description, submitting sends nothing, and Backend's log shows no
        // /feedback request.
        rule.onNode(hasText("提交反馈")).performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals(false, backend.received.any { it.path?.endsWith("/feedback") == true })

        // The field is found by its content description; the text is 9 characters, above the six
        // the hint asks for.
        rule.onNode(hasContentDescription("请填写问题现象、复现步骤或建议内容，至少 6 个字。")).performTextInput("灯一直闪烁无法停止")
        rule.onNode(hasText("连接问题")).performClick()
        rule.onNode(hasText("提交反馈")).performScrollTo().performClick()
        waitFor { shows("反馈已提交") }
        // single() also checks that exactly one feedback was stored.
        val sent = backend.accounts.users.getValue(userId).feedback.single()
        assertEquals("连接问题", sent.getString("problemType"))
        assertEquals("灯一直闪烁无法停止", sent.getString("problemDescription"))
    }

    /**
     * Finds the editable field whose text contains the label and replaces all of its content.
     */
    private fun typeInto(label: String, text: String) = rule.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(text)

    @Test
    fun logoutFromTheAccountScreenEndsTheSessionAndShowsTheProfileTabSignedOut() {
        backend.signIn(context, phone)
        start()
        rule.onNodeWithText("我的").performClick()
        rule.onNodeWithText("设置").performScrollTo().performClick()
        rule.onNodeWithText("账号管理").performClick()
        rule.onNodeWithText("退出登录").performScrollTo().performClick()
        waitFor { shows("登录 / 注册") }
        // Logout ends the session on Backend as well as locally.
        assertTrue(backend.accounts.sessions.isEmpty())
        assertEquals(false, sessions.snapshot().isLoggedIn)
    }

    @Test
    fun signedOutTheAccountScreenLeadsToTheLogin() {
        open(AppScreen.AccountManagement)
        rule.onNodeWithText("登录 / 注册").performClick()
        waitFor { rule.onAllNodes(hasContentDescription("登录输入框 手机号")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun thePasswordIsSetThenChangedWithTheOldOneAndAShortOneIsRefused() {
        val user = backend.accounts.users.getValue(backend.signIn(context, phone))
        open(AppScreen.AccountManagement)
        // Seven characters, one under the eight in the label, are refused, and no password is
        // stored.
        typeInto("新密码（至少 8 位）", "1234567")
        rule.onNodeWithText("保存密码").performClick()
        waitFor { shows("保存失败") }
        assertNull(user.password)
        typeInto("新密码（至少 8 位）", "abcd1234")
        rule.onNodeWithText("保存密码").performClick()
        // Once a password exists, the screen shows 修改密码, and a change then needs the old password.
        waitFor { shows("密码已保存") && shows("修改密码") }
        assertEquals("abcd1234", user.password)
        typeInto("原密码", "abcd1234")
        typeInto("新密码（至少 8 位）", "efgh5678")
        rule.onNodeWithText("保存密码").performClick()
        waitFor { user.password == "efgh5678" }
    }

    @Test
    fun aConfirmedAccountDeletionRemovesTheAccount() {
        val userId = backend.signIn(context, phone)
        open(AppScreen.AccountManagement)
        rule.onNodeWithText("注销账号").performScrollTo().performClick()
        // Deletion takes effect only after the confirm step.
        rule.onNodeWithText("确认注销").performClick()
        waitFor { shows("登录 / 注册") }
        assertEquals(false, backend.accounts.users.containsKey(userId))
    }

    @Test
    fun clearingTheCacheDeletesItsFiles() {
        // 2048 zero bytes in a subdirectory of cacheDir; clearing reports 2048/1024 = 2.0 KB and
        // removes the file.
        val file = File(context.cacheDir, "images/cover.png").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(2048)) }
        open(AppScreen.Settings)
        rule.onNodeWithText("清理缓存").performClick()
        waitFor { shows("已清理 2.0 KB") }
        assertEquals(false, file.exists())
    }

    @Test
    fun theNotificationPermissionIsAskedFor() {
        open(AppScreen.Settings)
        rule.onNodeWithText("通知权限").performClick()
        rule.waitForIdle()
        // single() also checks that only one activity was launched.
        opened.single().onActivity {
            assertEquals(true, shadowOf(it).lastRequestedPermission?.requestedPermissions?.contains(Manifest.permission.POST_NOTIFICATIONS))
        }
    }
}
