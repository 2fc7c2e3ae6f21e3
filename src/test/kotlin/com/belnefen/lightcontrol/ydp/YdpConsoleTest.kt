package com.belnefen.lightcontrol.ydp

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Looper
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.percentOffset
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.belnefen.lightcontrol.MainActivity
import com.belnefen.lightcontrol.protocol.LightProtocolCatalogParser
import com.belnefen.lightcontrol.protocol.LightProtocolCatalogStore
import com.belnefen.lightcontrol.stubs.Backend
import com.belnefen.lightcontrol.stubs.HostHttp
import com.belnefen.lightcontrol.stubs.StandInYdpLight
import com.belnefen.lightcontrol.stubs.ydpFirmware
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The YDP console from MainActivity's light screen at phone size, by touch: the light's state read
 * section by section, and a firmware update run to its end; an effect and the microphone
 * sensitivity set from its tabs.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w390dp-h844dp-xxhdpi")
class YdpConsoleTest {
    private val app = ApplicationProvider.getApplicationContext<Application>().also {
        it.applicationInfo.flags = it.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        shadowOf(it).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // The app knows the YDP protocol from its cached catalog.
        val catalog = JSONObject().put("protocols", JSONArray().put(
            JSONObject().put("key", "belnefen_ydp").put("status", "active").put("label", "夭光应援设备").put("lightMode", "single")
                .put("serviceUuid", YdpSession.service.toString()).put("writeCharacteristic", YdpSession.control.toString())
                .put("prefixes", JSONArray().put("Belnefen-Lightstick")),
        ))
        LightProtocolCatalogStore(it).save(LightProtocolCatalogParser.catalog(catalog.toString(), "public", false)!!)
    }
    private val backend = Backend().start().also { HostHttp.install() }
    private val light = StandInYdpLight(app, "C0:FF:EE:00:0D:03")

    @get:Rule
    val rule = AndroidComposeTestRule(
        ActivityScenarioRule<MainActivity>(Intent(app, MainActivity::class.java).putExtra("review_screen", "LightControl")),
    ) { scenarioRule -> var activity: MainActivity? = null; scenarioRule.scenario.onActivity { activity = it }; activity!! }

    @After
    fun down() = backend.stop()

    private fun until(condition: () -> Boolean) {
        repeat(1_500) {
            if (condition()) return
            rule.mainClock.advanceTimeBy(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(2)
        }
        fail("condition not met")
    }

    private fun count(text: String) = rule.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().size

    private fun tap(text: String) {
        val matcher: SemanticsMatcher = hasText(text) and hasClickAction()
        until { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        val node = rule.onAllNodes(matcher)[0]
        // Scrolled to where a scrolling parent holds it; a click by touch needs it on screen. It is
        // touched a quarter in from its left: performScrollTo leaves it at the body's bottom edge,
        // whose middle the drawer's handle covers.
        runCatching { node.performScrollTo() }
        node.assertIsDisplayed().performTouchInput { click(percentOffset(0.25f, 0.5f)) }
    }

    private fun openDetails() {
        until { count("灯光控制") > 0 }
        light.advertise()
        tap(light.name)
        until { count("已连接") > 0 }
        // Below the rhythm panel, 设备详情 is reached by scrolling.
        tap("律动")
        tap("设备详情")
        until { count("已同步") == YdpSession.sections.size }
    }

    @Test
    fun theLightsStateIsReadSectionBySection() {
        openDetails()
        assertEquals(1, count("YDP2026000001"))
        assertEquals(1, count("设备已就绪"))
    }

    @Test
    fun aFirmwareUpdateRunsToItsEndFromTheConsole() {
        backend.ydpFirmware.publish("CIU32D655-SECURE", 0x93)
        openDetails()
        tap("固件检查")
        tap("检查固件")
        until { count("发现 1 项更新") > 0 }
        tap("继续安装")
        tap("确认刷机")
        until { count("更新完成") > 0 }
        assertEquals("00000093", light.sections.getValue("device").getString("ciu_fw"))
    }

    @Test
    fun anEffectAndTheMicrophoneSensitivityAreSetFromTheConsole() {
        until { count("灯光控制") > 0 }
        light.advertise()
        tap(light.name)
        until { count("已连接") > 0 }
        // The running effect's tile animates every frame (DynamicEffectGlyph): with auto-advance on,
        // Compose's idle check would pump frames for ever, so the clock is advanced by hand.
        rule.mainClock.autoAdvance = false
        tap("特效")
        // Only the effect grid shows 心动讯号.
        tap("心动讯号")
        until { light.sections.getValue("light").getString("effect") == "factory-signal-breath" }
        tap("律动")
        // The sensitivity slider (1 to 100) starts from the light's 65; a touch at 30% of its width lowers it.
        val sensitivity = SemanticsMatcher.expectValue(SemanticsProperties.ProgressBarRangeInfo, ProgressBarRangeInfo(65f, 1f..100f))
        until { rule.onAllNodes(sensitivity).fetchSemanticsNodes().isNotEmpty() }
        // The effect grid has left: the clock may run by itself again, which scrolling needs.
        rule.mainClock.autoAdvance = true
        rule.onNode(sensitivity).apply { runCatching { performScrollTo() } }.assertIsDisplayed().performTouchInput { click(percentOffset(0.3f, 0.5f)) }
        until { light.sections.getValue("audio").getInt("sensitivity") in 2..40 }
    }
}
