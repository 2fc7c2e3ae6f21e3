/*
 * Launches MainActivity, either signed out or after signing an account in on Backend, and checks
 * the home dashboard. It covers the demo preview, the connection self-check with its Bluetooth
 * grant, the account's device, and the notification bell, list, archive and deletion. Backend runs
 * for each test, and its users map is edited before launch to seed devices or notifications. Its
 * received log shows which requests the app made. The helpers wrap ten-second waits and text or
 * description lookups, so each test waits on what the screen shows rather than on fixed delays.
 */
package com.belnefen.lightcontrol

import android.Manifest
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belnefen.lightcontrol.auth.SharedPreferencesAuthSessionStore
import com.belnefen.lightcontrol.stubs.Backend
import com.belnefen.lightcontrol.stubs.accounts
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The home dashboard and its notifications as MainActivity shows them, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w390dp-h844dp-xxhdpi")
class HomeDashboardJobsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val backend = Backend()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val sessions = SharedPreferencesAuthSessionStore(context)
    /**
     * Every launched scenario is kept, so down() can close each one before stopping Backend.
     */
    private val opened = mutableListOf<ActivityScenario<MainActivity>>()

    @Before fun up() { backend.start() }
    @After fun down() { opened.forEach { it.close() }; backend.stop() }

    private fun start() {
        opened += ActivityScenario.launch(Intent(context, MainActivity::class.java))
    }

    /**
     * waitUntil polls the condition for up to ten seconds and fails the test if it never turns
     * true.
     */
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(10_000) { condition() }
    /**
     * hasText without substring needs a node whose whole text equals the given one.
     */
    private fun shown(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    private fun described(label: String) = rule.onAllNodes(hasContentDescription(label)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun signedOutTheDashboardShowsTheDemoStickAndOpensTheLightControl() {
        start()
        waitFor { shown("演示预览 · 未连接") }
        rule.onNodeWithContentDescription("消息通知").assertExists()
        rule.onNodeWithText("进入灯光控制").performClick()
        waitFor { !shown("演示预览 · 未连接") }
        // Signed out, the dashboard never asks Backend for notifications: no received request has
        // a path ending in /notifications.
        assertFalse(backend.received.any { it.path?.endsWith("/notifications") == true })
    }

    @Test
    fun theSelfCheckShowsTheMissingBluetoothGrantAndAsksForIt() {
        start()
        waitFor { described("连接自检") }
        rule.onNodeWithContentDescription("连接自检").performClick()
        waitFor { shown("蓝牙连接必需") }
        // Robolectric grants no runtime permission unless a test does, so the Bluetooth row shows
        // as not allowed and never as allowed.
        waitFor { shown("未允许") && !shown("已允许") }
        rule.onNodeWithText("授权").performScrollTo().performClick()
        rule.waitForIdle()
        var asked = emptyList<String>()
        // The shadow records the last permission request; when there is none, the list stays empty
        // and the assertion prints it.
        opened.last().onActivity { asked = shadowOf(it).lastRequestedPermission?.requestedPermissions?.toList().orEmpty() }
        assertTrue(asked.toString(), Manifest.permission.BLUETOOTH_SCAN in asked)
    }

    @Test
    fun signedInWithoutALocalDeviceTheHomeShowsTheAccountsDevice() {
        // Backend.signIn gives the account's id, and getValue throws if Backend holds no such
        // user.
        val user = backend.accounts.users.getValue(backend.signIn(context, "13700137000"))
        // A bound device is seeded on the account only; with no local device, the home must show
        // this one by its name.
        user.devices["D-9"] = JSONObject().put("id", "D-9").put("name", "客厅灯棒").put("bound", true).put("model", "LumaBand")
        start()
        waitFor { shown("客厅灯棒") }
    }

    @Test
    fun signedInTheBellCountsTheAccountsUnreadNotifications() {
        backend.signIn(context, "13700137000")
        start()
        // A fresh Backend account carries one unread notification, and the bell's content
        // description counts it.
        waitFor { described("消息通知，1 条未读") }
    }

    @Test
    fun notificationsAreReadIntoTheArchiveAndDeletedFromIt() {
        val user = backend.accounts.users.getValue(backend.signIn(context, "13700137000"))
        // A second unread notification is added, so the bell counts two alongside Backend's own
        // welcome notification.
        user.notifications += JSONObject().put("id", "n-show").put("title", "演出提醒").put("body", "今晚开演")
            .put("createdAt", "2026-12-16T20:00:00Z").put("unread", true)
        start()
        waitFor { described("消息通知，2 条未读") }
        rule.onNodeWithContentDescription("消息通知，2 条未读").performClick()
        waitFor { shown("2 条未读") }

        // Opening the welcome item reads it: it moves under the read-archive heading and the
        // unread count drops to one.
        rule.onNodeWithText("欢迎加入").performClick()
        waitFor { shown("已读归档") && shown("1 条未读") }
        // The read also reaches Backend, whose first notification, the welcome one, is no longer
        // unread.
        waitFor { user.notifications.first().optBoolean("unread") == false }

        // Deleting the only archived item removes both the item and its archive heading.
        rule.onNodeWithContentDescription("删除消息 欢迎加入").performClick()
        waitFor { !shown("欢迎加入") && !shown("已读归档") }
        // After the list is closed and reopened, the deleted item stays gone while the other
        // notification is still listed.
        rule.onNodeWithText("完成").performClick()
        waitFor { described("消息通知，1 条未读") }
        rule.onNodeWithContentDescription("消息通知，1 条未读").performClick()
        waitFor { shown("演出提醒") }
        assertFalse(shown("欢迎加入"))
    }

    @Test
    fun signedOutTheNotificationsAskForTheLogin() {
        start()
        waitFor { described("消息通知") }
        rule.onNodeWithContentDescription("消息通知").performClick()
        waitFor { shown("登录后查看消息") }
        rule.onNodeWithText("去登录").performClick()
        waitFor { described("登录输入框 手机号") }
    }
}
