/*
 * Opens MainActivity on the LightControl screen through an AndroidComposeTestRule and drives it
 * with semantics actions. Each result is checked against the bytes a StandInLight records: the
 * expected bytes come from BuiltInLightCommandEncoder, given the same LightCommand, the catalog's
 * first profile and the light's own address. The app initializer runs before the rule is built. It
 * marks the app debuggable, grants the Bluetooth permissions and saves a two-protocol catalog,
 * which profile is then loaded from. until() polls by moving both the Compose clock and the main
 * looper forward in 50 ms steps, and prints the semantics tree before failing.
 */
package com.belnefen.lightcontrol.light

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Looper
import android.bluetooth.BluetoothManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.belnefen.lightcontrol.MainActivity
import com.belnefen.lightcontrol.untilDrawn
import org.robolectric.annotation.Config
import com.belnefen.lightcontrol.ble.BroadcastBraceletCommandState
import com.belnefen.lightcontrol.protocol.A3Channel
import com.belnefen.lightcontrol.protocol.A3Payload
import com.belnefen.lightcontrol.protocol.A3Query
import com.belnefen.lightcontrol.protocol.A3SettingsPayload
import com.belnefen.lightcontrol.protocol.A3Transport
import com.belnefen.lightcontrol.protocol.BuiltInLightCommandEncoder
import com.belnefen.lightcontrol.protocol.LightCommand
import com.belnefen.lightcontrol.protocol.LightCommandEncodeResult
import com.belnefen.lightcontrol.protocol.LightProtocolCatalogParser
import com.belnefen.lightcontrol.protocol.LightProtocolCatalogStore
import org.json.JSONArray
import org.json.JSONObject
import com.belnefen.lightcontrol.protocol.LightRgbColor
import com.belnefen.lightcontrol.stubs.StandInLight
import java.time.Duration
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** The light-control screen's jobs, from MainActivity, on a stand-in light. */
@RunWith(RobolectricTestRunner::class)
class LightControlJobsTest {
    /**
     * These match the lumaband catalog entry and the lights created with them.
     */
    private val service = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")
    private val write = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb")
    /**
     * Runs during construction, so the catalog is stored before the activity launches and before
     * profile loads it.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>().also {
        it.applicationInfo.flags = it.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        shadowOf(it).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // The app knows the light's protocol from its cached catalog.
        val catalog = JSONObject().put("protocols", JSONArray().put(
            JSONObject().put("key", "lumaband").put("status", "active").put("label", "LumaBand").put("lightMode", "switchable")
                .put("serviceUuid", service.toString()).put("writeCharacteristic", write.toString()).put("prefixes", JSONArray().put("Luma")),
        ).put(
            JSONObject().put("key", "zengge").put("status", "active").put("label", "LEDnet").put("lightMode", "switchable")
                .put("serviceUuid", A3Channel.service.toString()).put("writeCharacteristic", A3Channel.write.toString())
                .put("prefixes", JSONArray().put("LEDnetWF")),
        ))
        // The parsed catalog is forced with !!, so a catalog that fails to parse stops the test
        // class at once.
        LightProtocolCatalogStore(it).save(LightProtocolCatalogParser.catalog(catalog.toString(), "public", false)!!)
    }
    /**
     * The first protocol is lumaband, whose encoder output the Luma lights are checked against.
     */
    private val profile = LightProtocolCatalogStore(app).load()!!.protocols.first().profile!!
    private val light = StandInLight(app, "C0:FF:EE:00:00:01", "Luma-01", service, write)

    @get:Rule
    val rule = AndroidComposeTestRule(
        ActivityScenarioRule<MainActivity>(Intent(app, MainActivity::class.java).putExtra("review_screen", "LightControl")),
    ) { scenarioRule -> var activity: MainActivity? = null; scenarioRule.scenario.onActivity { activity = it }; activity!! }

    /**
     * 300 rounds of 50 ms allow about 15 s of virtual time before failing.
     */
    private fun until(condition: () -> Boolean) {
        repeat(300) {
            if (condition()) return
            rule.mainClock.advanceTimeBy(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        // The semantics tree is printed so a failed wait shows what was on screen.
        println(rule.onRoot(useUnmergedTree = true).printToString())
        fail("condition not met")
    }

    /**
     * Searches the unmerged tree, so text inside merged rows is found too.
     */
    private fun present(matcher: SemanticsMatcher) = rule.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    private fun tap(target: SemanticsMatcher) {
        val matcher = target and hasClickAction()
        // Waits until a clickable node matches before picking the first one.
        until { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        val node = rule.onAllNodes(matcher)[0]
        // Not every node sits in a scrollable container, so a failed scroll is ignored.
        runCatching { node.performScrollTo() }
        node.performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun encoded(command: LightCommand) =
        (BuiltInLightCommandEncoder().encode(profile, light.address, command) as LightCommandEncodeResult.Success).command.payloads.map { it.toList() }

    private fun connect() {
        // The light advertises only once the screen, which scans as it opens, is shown.
        until { present(hasText("灯光控制")) }
        // The screen scans as it opens; the light shows up among the lights to control.
        light.advertise()
        tap(hasText("Luma-01"))
        until { present(hasText("已连接")) }
    }

    @Test
    fun aFoundLightIsConnectedAndTakesTheColourTapped() {
        connect()
        tap(hasContentDescription("应援粉"))
        // The test expects the tapped swatch to send #FF5FA2 at brightness 80.
        val expected = encoded(LightCommand.SetColor(LightRgbColor(0xFF, 0x5F, 0xA2), 80))
        until { light.written.size >= expected.size }
        // The whole write log is compared, so nothing may be written between connecting and the
        // colour.
        assertEquals(expected, light.written.map { it.toList() })
    }

    private fun sentLast(command: LightCommand) {
        val expected = encoded(command)
        // Only the tail is compared, as earlier commands in the test leave their own writes.
        until { light.written.size >= expected.size && light.written.takeLast(expected.size).map { it.toList() } == expected }
    }

    @Test
    fun anEffectAndItsSpeedGoToTheLight() {
        connect()
        tap(hasText("特效"))
        tap(hasText("呼吸"))
        sentLast(LightCommand.SetEffect("effect-02", LightRgbColor(0x8B, 0x5C, 0xF6), 80, 52))
    }

    @Test
    fun theLightTurnsOffNowAndByTheTimer() {
        connect()
        // The off, on and timer buttons are in the control bar, which is expanded first.
        tap(hasContentDescription("展开控制栏"))
        tap(hasContentDescription("关灯"))
        sentLast(LightCommand.TurnOff)
        tap(hasContentDescription("开灯"))
        // Turning the light on again sends #8B5CF6 at 80.
        sentLast(LightCommand.SetColor(LightRgbColor(0x8B, 0x5C, 0xF6), 80))
        tap(hasContentDescription("定时"))
        // One press sets the countdown to one minute, as the 30 s and 61 s checks below assume.
        tap(hasContentDescription("增加分钟"))
        tap(hasText("保存倒计时"))
        val before = light.written.size
        // Nothing goes out before the minute is up; then the timer turns the light off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals(before, light.written.size)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        sentLast(LightCommand.TurnOff)
    }

    @Test
    @Config(qualifiers = "w390dp-h844dp-xxhdpi")
    fun aCustomColourIsAddedShownAndDeleted() {
        connect()
        // The colour dialog's window is drawn by hand while it shows (see untilDrawn).
        rule.mainClock.autoAdvance = false
        val hex = hasContentDescription("HEX颜色值") and hasSetTextAction()
        rule.onNode(hasContentDescription("添加颜色") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        rule.untilDrawn(rule.activityRule.scenario) { present(hex) }
        rule.onNode(hex).performTextReplacement("#00FF7F")
        // One more drawn frame lets the new HEX text reach the state before saving.
        rule.untilDrawn(rule.activityRule.scenario) { true }
        rule.onNode(hasText("＋保存到浮窗") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        val expected = encoded(LightCommand.SetColor(LightRgbColor(0, 0xFF, 0x7F), 80))
        // Saving both sends the colour to the light and adds a swatch labelled 颜色 1.
        rule.untilDrawn(rule.activityRule.scenario) { light.written.takeLast(expected.size).map { it.toList() } == expected && present(hasText("颜色 1")) }
        // The clock runs by itself again for tap() and until().
        rule.mainClock.autoAdvance = true
        val colour = rule.onAllNodes(hasText("颜色 1") and hasClickAction())[0]
        // A long press on the saved swatch offers to delete it.
        colour.performSemanticsAction(SemanticsActions.OnLongClick)
        // 删除 is tapped twice before the swatch is expected to disappear.
        tap(hasText("删除"))
        tap(hasText("删除"))
        until { !present(hasText("颜色 1")) }
    }

    @Test
    fun twoLightsAreControlledTogether() {
        // The second light exists from the start but is only found once it advertises.
        val second = StandInLight(app, "C0:FF:EE:00:00:02", "Luma-02", service, write)
        connect()
        second.advertise()
        tap(hasText("Luma-02"))
        // Both lights are now listed as control targets.
        until { present(hasText("控制目标：Luma-01、Luma-02")) }
        tap(hasContentDescription("蓝"))
        sentLast(LightCommand.SetColor(LightRgbColor(0, 0x40, 0xFF), 80))
        // Payloads depend on the address, so the second light's are encoded with its own address.
        val expected = (BuiltInLightCommandEncoder().encode(profile, second.address, LightCommand.SetColor(LightRgbColor(0, 0x40, 0xFF), 80))
            as LightCommandEncodeResult.Success).command.payloads.map { it.toList() }
        until { second.written.map { it.toList() }.takeLast(expected.size) == expected }
        // Taken out of the control, the second light gets nothing more.
        tap(hasText("Luma-02"))
        val count = second.written.size
        tap(hasContentDescription("红"))
        sentLast(LightCommand.SetColor(LightRgbColor(0xFF, 0, 0), 80))
        // The red command reached the first light while the second light's log stayed the same.
        assertEquals(count, second.written.size)
    }

    @Test
    fun theBraceletBroadcastStartsWithAColourAndStops() {
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE)
        // The adapter must report multiple-advertisement support before the broadcast can start.
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true)
        until { present(hasText("广播控制")) }
        tap(hasContentDescription("以应援粉启动 BLE 广播"))
        until { present(hasText("停止广播")) }
        // The advertised manufacturer data is read under the id 0xFFF0.
        val advertised = shadowOf(adapter.bluetoothLeAdvertiser).lastAdvertisingData?.manufacturerSpecificData?.get(0xFFF0)
        // At the brightness slider's 80 %, as the bracelets have no brightness of their own.
        val expected = BroadcastBraceletCommandState().packet(LightCommand.SetColor(LightRgbColor(0xFF, 0x5F, 0xA2), 80))!!
        assertEquals(expected.manufacturerPayload.toList(), advertised?.toList())
        // An effect is streamed as colour frames; stopping the broadcast ends the stream too.
        tap(hasText("特效"))
        tap(hasText("闪烁"))
        tap(hasText("停止广播"))
        until { present(hasText("广播控制已关闭")) }
        // The last advertising data is captured right after the stop.
        val last = shadowOf(adapter.bluetoothLeAdvertiser).lastAdvertisingData
        // 500 ms of clock and looper time give a running stream the chance to advertise again.
        repeat(10) { rule.mainClock.advanceTimeBy(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        // No frame is advertised after the stop.
        assertSame(last, shadowOf(adapter.bluetoothLeAdvertiser).lastAdvertisingData)
    }

    @Test
    fun theMicrophoneDrivesTheLightInRhythmMode() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Counts the reads, so that loud and quiet stretches alternate every four reads.
        var phase = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                // The short sleep paces the audio reads.
                Thread.sleep(5)
                val loud = (phase++ / 4) % 2 == 0
                for (i in 0 until sizeInShorts) {
                    // A square wave with a half period of 128 samples, at an amplitude of 30000 or
                    // 2000.
                    audioData[offsetInShorts + i] = ((if ((i / 128) % 2 == 0) 1 else -1) * if (loud) 30000 else 2000).toShort()
                }
                return sizeInShorts
            }
        })
        try {
            connect()
            tap(hasText("律动"))
            tap(hasText("峰值闪烁"))
            // A screen composed before the grant asks for the microphone first; the mode is then picked again.
            if (present(hasText("麦克风已允许，请选择律动模式"))) tap(hasText("峰值闪烁"))
            val before = light.written.size
            // More than four new writes show the rhythm reaching the light; the sleep lets the
            // audio thread run.
            until { Thread.sleep(10); light.written.size > before + 4 }
            tap(hasText("停止律动"))
        } finally {
            // The audio source is static shadow state, so it is cleared even when the test fails.
            ShadowAudioRecord.clearSource()
        }
    }

    @Test
    fun anA3StripsRemotePermissionIsReadAndChanged() {
        // This light also has a notify characteristic, through which the strip's replies reach the
        // app.
        val strip = StandInLight(app, "C0:FF:EE:00:00:A3", "LEDnetWF0200A3", A3Channel.service, A3Channel.write, A3Channel.notify)
        // A new decoder goes over every write each time, turning them back into A3 payloads.
        fun received() = A3Transport.Decoder().let { decoder -> strip.written.mapNotNull { decoder.accept(it)?.payload?.toList() } }
        // Sends each encoded frame of a reply to the app as a notification.
        fun reply(payload: ByteArray, sequence: Int) = A3Transport.encode(payload, sequence, 0, 252, 10).forEach { strip.notifyApp(it) }
        until { present(hasText("灯光控制")) }
        // Manufacturer data: A3 maker 0x5A53, BLE version 5, device type 0xA3, state: on, mode 0x25, 60 points.
        val state = listOf(0x23, 0x25, 3, 50, 80, 0, 0, 0, 0, 0, 60)
        strip.advertise(manufacturerData = 0x5A01 to (listOf(0x53, 5, 0, 0, 0, 0, 0, 0, 0, 0xA3, 10, 1, 0, 0) + state + listOf(0, 0))
            .map { it.toByte() }.toByteArray())
        tap(hasText("LEDnetWF0200A3"))
        // The app writes at least two A3 frames on connecting before the first reply.
        until { received().size >= 2 }
        reply(A3Payload.checked(listOf(0x81, 0xa3, 0x23, 0x61, 7, 40, 90, 0, 0, 0, 0, 0, 120)), 1)
        tap(hasContentDescription("打开设备信息与高级设置"))
        tap(hasText("读取"))
        // Reading the remote setting must send the REMOTE query.
        until { A3Query.REMOTE.payload().toList() in received() }
        reply(A3Payload.checked(listOf(0x2b, 2, 0, 0, 0, 0)), 2)
        tap(hasText("高级修改远程控制权限"))
        tap(hasText("仅已配对遥控"))
        tap(hasText("应用遥控权限"))
        // The test expects the paired-remotes-only choice to be written as
        // A3SettingsPayload.remote(3).
        until { A3SettingsPayload.remote(3).toList() in received() }
    }

    @Test
    fun aSavedFavouriteIsAppliedAgain() {
        connect()
        tap(hasText("特效"))
        tap(hasText("呼吸"))
        // Breathing is sent as effect-02 in #8B5CF6 at 80, with 52 as its last argument.
        val breath = LightCommand.SetEffect("effect-02", LightRgbColor(0x8B, 0x5C, 0xF6), 80, 52)
        sentLast(breath)
        // The effect is saved as a favourite; red is then sent so that reapplying the favourite
        // must send breathing again.
        tap(hasContentDescription("收藏当前灯效"))
        tap(hasText("颜色"))
        tap(hasContentDescription("红"))
        sentLast(LightCommand.SetColor(LightRgbColor(0xFF, 0, 0), 80))
        tap(hasContentDescription("收藏列表"))
        tap(hasText("应用灯效"))
        sentLast(breath)
    }

    @Test
    fun aSavedEffectAppearsInTheToolboxFavourites() {
        until { present(hasText("灯光控制")) }
        // A favourite is saved with no light connected, and the toolbox lists it by colour and
        // mode.
        tap(hasContentDescription("收藏当前灯效"))
        rule.activity.onBackPressedDispatcher.onBackPressed()
        tap(hasText("工具箱"))
        tap(hasText("灯效收藏"))
        until { present(hasText("#8B5CF6 · 常亮")) }
    }

    @Test
    fun aLightThatDropsIsTakenOutAndNothingMoreIsWritten() {
        connect()
        // The light drops its link on its own side.
        light.dropLink()
        // The light must show as not connected and no longer be a control target.
        until { present(hasText("未连接")) && !present(hasText("控制目标：Luma-01")) }
        val count = light.written.size
        tap(hasContentDescription("红"))
        // A tap with no light connected shows a prompt instead.
        until { present(hasText("请先连接真实设备")) }
        // The dropped light receives no further writes.
        assertEquals(count, light.written.size)
    }
}
