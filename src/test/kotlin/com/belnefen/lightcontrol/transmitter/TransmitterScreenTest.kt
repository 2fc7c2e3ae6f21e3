/*
 * Drives MainActivity's Transmitter screen under Robolectric against two simulated transmitters: a
 * LAN one built per test and a Bluetooth one installed on the shadow adapter. Each test checks
 * both the labels on screen and the state the simulated device records. Taps go through tap, which
 * scrolls to a node and then fires its click action. Waits go through until, which steps the
 * Compose clock and the main looper together. connectByAddress and connectOverBluetooth bring a
 * test to the connected state first, so every later tap assumes a live session.
 */
package com.belnefen.lightcontrol.transmitter

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.belnefen.lightcontrol.untilDrawn
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.belnefen.lightcontrol.MainActivity
import com.belnefen.lightcontrol.stubs.TxBleStandIn
import com.belnefen.lightcontrol.stubs.TxLocalStandIn
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The Transmitter screen's jobs, from MainActivity, against the transmitter stand-ins. */
@RunWith(RobolectricTestRunner::class)
class TransmitterScreenTest {
    /**
     * The flag is set while the field is built, so it is already in place when the rule below
     * launches the activity.
     */
    private val app = ApplicationProvider.getApplicationContext<Context>().also {
        // The review start that opens one screen is honoured in debuggable builds only.
        it.applicationInfo.flags = it.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
    }
    /**
     * Started at construction, so each test gets a fresh LAN transmitter; its host is what
     * connectByAddress types, and down stops it after every test.
     */
    private val lan = TxLocalStandIn().start()

    /**
     * The second argument pulls the live MainActivity out of the scenario; onActivity runs before
     * returning, so activity is set by the time the !! is reached.
     */
    @get:Rule
    val rule = AndroidComposeTestRule(
        ActivityScenarioRule<MainActivity>(Intent(app, MainActivity::class.java).putExtra("review_screen", "Transmitter")),
    ) { scenarioRule -> var activity: MainActivity? = null; scenarioRule.scenario.onActivity { activity = it }; activity!! }

    @After
    fun down() = lan.stop()

    private fun text(value: String): SemanticsNodeInteraction = rule.onNodeWithText(value)

    // Taps through each control's click action (touch on the chips inside scrolled rows misses here).
    private fun tap(value: String) {
        val node = text(value)
        // Scrolling fails for a node outside any scrollable container; that failure is swallowed
        // so the click is still sent.
        runCatching { node.performScrollTo() }
        node.performSemanticsAction(SemanticsActions.OnClick)
    }

    /** Runs the screen, the main looper and both clocks until the condition holds. */
    private fun until(condition: () -> Boolean) {
        // Each pass advances the Compose clock and idles the main looper by 50 ms, so the
        // condition gets 400 × 50 ms = 20 s of virtual time; the short real sleep lets threads
        // outside the main looper run.
        repeat(400) {
            if (condition()) return
            rule.mainClock.advanceTimeBy(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        fail("condition not met")
    }

    private fun await(value: String) = until {
        // Substring matching in the unmerged tree also finds a label nested in a merged row or
        // embedded in a longer text.
        rule.onAllNodes(hasText(value, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun connectByAddress() {
        tap("通过 Wi-Fi 连接")
        // At this point the screen must show exactly one editable field, which takes the LAN
        // transmitter's host before the manual connect.
        rule.onNode(hasSetTextAction()).performTextInput(lan.host)
        tap("手动连接")
        await("已连接 舞台发射器")
    }

    @Test
    fun discoversATransmitterOnTheLanAndConnects() {
        tap("通过 Wi-Fi 连接")
        tap("◌  刷新设备")
        lan.announce(app)
        rule.waitForIdle()
        lan.announce(app)
        // The list row to wait for joins the announced name and its address.
        await("TX-7A21 · 169.254.7.1")
        tap("TX-7A21 · 169.254.7.1")
        await("已连接 舞台发射器")
        // The detail line joins the address with the values the transmitter reports once
        // connected.
        await("169.254.7.1 · XS · 2.1.0")
    }

    private fun connectOverBluetooth(): TxBleStandIn {
        // Both runtime permissions and an enabled adapter must be in place before the search is
        // started; the device advertises only after the search button is tapped.
        shadowOf(app as Application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val ble = TxBleStandIn(adapter).install()
        tap("◌  开始搜索")
        ble.advertise()
        // The result row joins the advertised name and its signal strength.
        await("BLN-TX · -52 dBm")
        tap("BLN-TX · -52 dBm")
        await("已连接 舞台发射器")
        return ble
    }

    @Test
    fun findsATransmitterOverBluetoothAndConnects() {
        val ble = connectOverBluetooth()
        await("蓝牙 · XS · 2.1.0")
        tap("发送颜色")
        // Sending a colour must leave the device transmitting, with the output owned by the
        // Bluetooth client "app_ble".
        until { ble.device.transmitting && ble.device.owner == "app_ble" }
    }

    @Test
    fun aLostLinkEndsTheBluetoothSession() {
        val ble = connectOverBluetooth()
        // After the link drops, the screen falls back to the Bluetooth search card and the device
        // must have been closed.
        ble.dropLink()
        await("搜索蓝牙设备")
        assertTrue(ble.closed)
    }

    @Test
    fun anUnansweredRequestTimesOutAndClosesTheLink() {
        val ble = connectOverBluetooth()
        // A silent device accepts the refresh request but never answers, so the request stays
        // pending.
        ble.silent = true
        tap("◌  刷新")
        // No answer within 30 s: the request times out and the link is closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        await("搜索蓝牙设备")
        assertTrue(ble.closed)
    }

    @Test
    fun sendsAColourToTheChosenZonesAndSetsThePower() {
        connectByAddress()
        // Tapping zone 2 removes it from the zone mask; the palette has to be read from the device
        // before 红 can be picked.
        tap("2 区")
        tap("读取设备配色")
        await("红")
        tap("红")
        until { lan.device.transmitting }
        // Zone 2 was taken out of the mask: it keeps its colour.
        assertEquals(listOf("FF0000", "FFFFFF", "FF0000"), lan.device.zoneColors.take(3))
        // The small range button writes the transmit power, which the device then holds as 0 dBm.
        tap("小")
        await("控制距离已保存到设备")
        assertEquals(0, lan.device.dbm)
    }

    @Test
    fun aSelectedProfileDrivesTheOutput() {
        connectByAddress()
        // With profile RXQ selected, the orange picked afterwards goes out through that profile,
        // and the device records both.
        tap("RXQ")
        tap("读取设备配色")
        await("橙")
        tap("橙")
        until { lan.device.transmitting }
        assertEquals("RXQ" to "FF8800", lan.device.activeProfile to lan.device.color)
    }

    @Test
    @Config(qualifiers = "w390dp-h844dp-xxhdpi")
    fun readsChangesAndSavesTheConfiguration() {
        connectByAddress()
        // The dialog's window is drawn by hand (see untilDrawn).
        rule.mainClock.autoAdvance = false
        text("⌂  发射设置").performSemanticsAction(SemanticsActions.OnClick)
        // Waits until the dialog has been drawn as far as the ninth colour's name field.
        rule.untilDrawn(rule.activityRule.scenario) { rule.onAllNodes(hasText("灯色 9 名称")).fetchSemanticsNodes().isNotEmpty() }
        // The first RGB field becomes 00ff88; the read-back below finds it upper-cased as colour
        // 0, with the revision raised to 1.
        rule.onAllNodes(hasSetTextAction() and hasText("RGB"))[0].performTextReplacement("00ff88")
        text("保存").performSemanticsAction(SemanticsActions.OnClick)
        rule.untilDrawn(rule.activityRule.scenario) { rule.onAllNodes(hasText("已保存到设备并回读确认", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // Queries profile XS on the device directly, without going through the app, to see what
        // was committed.
        val saved = lan.device.answer("profile", JSONObject().put("command", "GET XS"), "test").getJSONObject("data")
        assertEquals(1L to "00FF88", saved.getLong("revision") to saved.getJSONArray("colors").getJSONObject(0).getString("color"))
    }

    @Test
    fun aConfigurationChangedMeanwhileIsNotOverwritten() {
        connectByAddress()
        tap("⌂  发射设置")
        await("灯色 9 名称")
        // Another editor commits a change after the app read revision 0.
        listOf("BEGIN XS 0", "COUNT XS 11", "COMMIT XS").forEach {
            lan.device.answer("profile", JSONObject().put("command", it), "panel")
        }
        tap("添加灯色")
        tap("保存")
        await("设备配置已变化，请重新读取后编辑")
        assertEquals(1, lan.device.received.count { it.second.optString("command").startsWith("BEGIN") })
    }

    @Test
    fun runsABuiltInEffectAndAPhoneEffectThenStops() {
        connectByAddress()
        tap("特效")
        tap("彩虹")
        tap("发送发射器特效")
        // The rainbow effect runs on the transmitter itself; the blink picked next is driven from
        // the phone through the zone colours.
        until { lan.device.effect == "rainbow" }
        tap("闪烁")
        // The phone effect alternates full and dark frames of the chosen colour.
        until { lan.device.zoneColors[0] == "000000" }
        tap("停止")
        until { !lan.device.transmitting }
    }

    @Test
    fun aDisconnectMidSessionStopsTheOutputAndReturnsToTheConnectionCards() {
        connectByAddress()
        tap("发送颜色")
        until { lan.device.transmitting }
        tap("断开")
        await("搜索蓝牙设备")
        // The released connection is cleaned up: the transmitter's output is stopped.
        until { !lan.device.transmitting && lan.device.owner == null }
    }

    @Test
    fun anOutputHeldByAnotherSourceIsShownAsBusy() {
        connectByAddress()
        // Giving the output to another source first makes the send fail with the busy message and
        // leaves the output off.
        lan.device.owner = "panel"
        tap("发送颜色")
        await("输出被其他来源占用")
        assertFalse(lan.device.transmitting)
    }
}
