/*
 * Launches MainActivity with the app's debuggable flag set or cleared, plus an optional
 * review_screen extra. It then walks tabs, secondary screens and back presses through Compose
 * semantics. A debuggable start opens the named AppScreen directly, while a non-debuggable start
 * ignores the extra and shows the Main tabs. start records every scenario, so down can close them
 * all before the Backend stops. Back is sent through the activity's OnBackPressedDispatcher, then
 * waitForIdle lets the screen settle before the next check.
 */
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
import com.belnefen.lightcontrol.stubs.content
import com.belnefen.lightcontrol.stubs.protocolCatalog
import com.belnefen.lightcontrol.stubs.StandInLight
import android.Manifest
import android.app.Application
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onFirst
import java.util.UUID
import com.belnefen.lightcontrol.protocol.LightProtocolCatalogStore
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.performScrollTo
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
        // Clears FLAG_DEBUGGABLE first, so every start takes the flag from its argument and not
        // from an earlier test. For example, flags holding only FLAG_DEBUGGABLE become 0, stay 0
        // for a release start, and get the flag back for a debuggable one.
        val flags = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        context.applicationInfo.flags = if (debuggable) flags or ApplicationInfo.FLAG_DEBUGGABLE else flags
        val intent = Intent(context, MainActivity::class.java)
        // The extra is added only when a screen name is given, as the enum constant's name.
        reviewScreen?.let { intent.putExtra("review_screen", it) }
        return ActivityScenario.launch<MainActivity>(intent).also { opened += it }
    }

    private fun back(scenario: ActivityScenario<MainActivity>) {
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    /**
     * The login screen is recognised by the content description of its phone-number input.
     */
    private fun loginShown() = rule.onAllNodes(hasContentDescription("登录输入框 手机号")).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun theTabsSwitchAndBackReturnsToTheFirstTab() {
        val app = start(debuggable = false)
        // A plain start selects the first tab, "灯光".
        rule.onNodeWithText("灯光").assertIsSelected()
        rule.onNodeWithText("我的").performClick()
        rule.onNodeWithText("我的").assertIsSelected()
        rule.onNodeWithText("工具箱").performClick()
        rule.onNodeWithText("工具箱").assertIsSelected()
        // Back from another tab lands on the first tab instead of leaving the activity.
        back(app)
        rule.onNodeWithText("灯光").assertIsSelected()
    }

    @Test
    fun aReviewStartOpensItsScreenAndBackReturnsToMain() {
        val app = start(debuggable = true, reviewScreen = AppScreen.Login.name)
        rule.waitUntil(10_000) { loginShown() }
        back(app)
        // Back from a review start returns to Main on the first tab.
        assertTrue(!loginShown())
        rule.onNodeWithText("灯光").assertIsSelected()
    }

    @Test
    fun aReleaseStartIgnoresTheReviewExtra() {
        start(debuggable = false, reviewScreen = AppScreen.Login.name)
        // There is no login screen to wait for here, so waitForIdle settles the start before the
        // test checks that the login screen never appeared.
        rule.waitForIdle()
        assertTrue(!loginShown())
        assertTrue(rule.onAllNodes(hasText("灯光")).fetchSemanticsNodes().isNotEmpty())
    }

    /**
     * Substring matching finds text that is part of a longer label.
     */
    private fun shows(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun theToolboxTabOpensTheSavedFavouritesAndReturnsToTheTab() {
        // The favourite is written with commit before launch, so it is already stored when the
        // activity starts. Its fields are joined by '|', and the first two show up as "粉色 · 呼吸".
        context.getSharedPreferences("light_effect_favorites", Context.MODE_PRIVATE).edit()
            .putString("last_effect", "粉色|呼吸|80|40").putLong("saved_at", 1_700_000_000_000).commit()
        val app = start(debuggable = false)
        rule.onNodeWithText("工具箱").performClick()
        rule.onNodeWithText("灯效收藏").performScrollTo().performClick()
        rule.waitUntil(10_000) { shows("粉色 · 呼吸") }
        back(app)
        // "搜索教程" on screen marks the Toolbox tab's content as back.
        rule.waitUntil(10_000) { shows("搜索教程") }
        rule.onNodeWithText("工具箱").assertIsSelected()
    }

    @Test
    fun feedbackOpenedFromTheHelpCenterReturnsThere() {
        val app = start(debuggable = false)
        rule.onNodeWithText("我的").performClick()
        rule.onNodeWithText("帮助中心").performScrollTo().performClick()
        // The help center is open once its "VIP / 支付问题" topic shows. Tapping the topic opens
        // feedback, and back returns to the topic list.
        rule.waitUntil(10_000) { shows("VIP / 支付问题") }
        rule.onNodeWithText("VIP / 支付问题").performClick()
        rule.waitUntil(10_000) { shows("功能建议") }
        back(app)
        rule.waitUntil(10_000) { shows("VIP / 支付问题") }
    }

    @Test
    fun theProfileTabOpensTheThemeColoursAndBackReturnsToTheTab() {
        val app = start(debuggable = false)
        rule.onNodeWithText("我的").performClick()
        rule.onNodeWithText("主题配色").performScrollTo().performClick()
        // The hex value on screen confirms the theme colours screen opened.
        rule.waitUntil(10_000) { shows("#8B5CF6") }
        back(app)
        // "每日签到" marks the Profile tab's content as back.
        rule.waitUntil(10_000) { shows("每日签到") }
        rule.onNodeWithText("我的").assertIsSelected()
    }

    @Test
    fun theBraceletBroadcastScreenChecksItsPacketsStopsAndReturnsToTheLightScreen() {
        val app = start(debuggable = true, reviewScreen = AppScreen.BraceletBroadcast.name)
        rule.onNodeWithText("自检向量").performClick()
        // The self-check must report that the packets fit within the 31-byte broadcast limit.
        rule.waitUntil(10_000) { shows("符合 31 字节广播上限") }
        rule.onNodeWithText("停止广播").performClick()
        rule.waitUntil(10_000) { shows("广播控制已关闭") }
        back(app)
        // Back from the broadcast screen lands on the light control screen, not on the screen that
        // was open before.
        rule.waitUntil(10_000) { shows("灯光控制") }
    }

    @Test
    fun theToolboxTabListsTheTutorialsAndOneOpensAndReturnsToTheTab() {
        // Published before launch, so the tab's first load includes this tutorial.
        backend.content.publish("t1", "应援棒换电池", "入门", "维护", "拆开后盖更换纽扣电池。", 0xFF22C55E.toInt())
        val app = start(debuggable = false)
        rule.onNodeWithText("工具箱").performClick()
        rule.waitUntil(10_000) { shows("应援棒换电池") }
        rule.onNodeWithText("应援棒换电池").performScrollTo().performClick()
        rule.waitUntil(10_000) { shows("拆开后盖更换纽扣电池") }
        back(app)
        rule.waitUntil(10_000) { shows("搜索教程") }
        rule.onNodeWithText("工具箱").assertIsSelected()
    }

    @Test
    fun theProfileTabOffersTheLoginAndOpensItsServices() {
        start(debuggable = false)
        rule.onNodeWithText("我的").performClick()
        // While signed out, the Profile tab offers the login entry, and feedback still opens.
        rule.onNodeWithText("登录 / 注册").assertExists()
        rule.onNodeWithText("意见反馈").performScrollTo().performClick()
        rule.waitUntil(10_000) { shows("提交反馈") }
    }

    @Test
    fun aLightOfAProtocolSyncedAtSignInIsFoundAndConnected() {
        // The same service and write UUIDs are published in the catalog protocol and given to the
        // light, so the scan and the connection agree on them.
        val service = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")
        val write = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb")
        // Bluetooth scan and connect permissions are granted through Robolectric before the device
        // screen scans.
        shadowOf(context as Application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // The light's advertised name "Luma-01" begins with this protocol's "Luma" prefix.
        backend.protocolCatalog.publish(
            JSONObject().put("key", "lumaband").put("checksum", "c1").put("status", "active").put("label", "LumaBand")
                .put("serviceUuid", service.toString()).put("writeCharacteristic", write.toString()).put("prefixes", JSONArray().put("Luma")),
        )
        // Sign-in comes before launch, so the app's catalog sync runs with a session.
        backend.signIn(context, "13500135009")
        val light = StandInLight(context, "C0:FF:EE:00:00:01", "Luma-01", service, write)
        start(debuggable = true, reviewScreen = AppScreen.DeviceSwitch.name)
        // The sign-in's catalog sync stores the light's protocol while the device switch scans.
        rule.waitUntil(10_000) { shows("设备管理") && LightProtocolCatalogStore(context).load()?.protocols?.any { it.key == "lumaband" } == true }
        // The stored catalog reaches the scan a moment later; the light advertises until the scan matches it.
        rule.waitUntil(10_000) { light.advertise(); shows("Luma-01") }
        // hasText matches the whole text, so "应援设备 · 已连接" is not taken for the "连接" button; the
        // first clickable match is tapped.
        rule.onAllNodes(hasText("连接") and hasClickAction()).onFirst().performScrollTo().performClick()
        rule.waitUntil(10_000) { shows("应援设备 · 已连接") }
    }
}
