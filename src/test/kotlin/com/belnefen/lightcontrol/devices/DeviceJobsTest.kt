/*
 * Launches MainActivity directly on one AppScreen through the "review_screen" extra and works the
 * device screens through Compose semantics. A StandInLight advertises through Robolectric's
 * Bluetooth shadows, and a local Backend holds the signed-in account. up() must finish before any
 * screen opens: it grants the Bluetooth permissions, saves a protocol catalog whose lumaband entry
 * matches the light's service, write characteristic and "Luma" name prefix, creates the light and
 * signs the phone number in. Waiting goes through awaitMain, which idles the main looper in 50 ms
 * steps. Outcomes in the device history are read straight from DeviceLocalStore rather than from
 * the screen.
 */
package com.belnefen.lightcontrol.devices

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import com.belnefen.lightcontrol.signIn
import java.io.File
import com.belnefen.lightcontrol.R
import com.belnefen.lightcontrol.ui.screens.home.HomeBackgroundAsset
import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.performScrollToIndex
import android.os.Looper
import java.time.Duration
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belnefen.lightcontrol.AppScreen
import com.belnefen.lightcontrol.MainActivity
import com.belnefen.lightcontrol.data.party.awaitMain
import com.belnefen.lightcontrol.protocol.LightProtocolCatalogParser
import com.belnefen.lightcontrol.protocol.LightProtocolCatalogStore
import com.belnefen.lightcontrol.stubs.Backend
import com.belnefen.lightcontrol.stubs.StandInLight
import com.belnefen.lightcontrol.stubs.accounts
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.performSemanticsAction
import com.belnefen.lightcontrol.untilDrawn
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
import org.robolectric.annotation.GraphicsMode

/** The device jobs as MainActivity joins them, with a stand-in light and the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w390dp-h844dp-xxhdpi")
class DeviceJobsTest {
    /**
     * The rule owns no activity; open() launches it by hand, so each test can choose its screen.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val backend = Backend()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The same service and write UUIDs go into the catalog and into the light, so the two match.
     */
    private val service = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")
    private val write = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb")
    /**
     * Used both to sign in and to find the account's user in the backend.
     */
    private val phone = "13600136000"
    private lateinit var light: StandInLight
    /**
     * Null until open() runs, so down() only closes a scenario that was actually launched.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun up() {
        backend.start()
        // Scanning and connecting need these permissions granted before any screen starts.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // The app's controller takes its light profiles from the cached protocol catalog.
        val protocol = JSONObject().put("key", "lumaband").put("checksum", "c1").put("status", "active").put("label", "LumaBand")
            .put("serviceUuid", service.toString()).put("writeCharacteristic", write.toString()).put("prefixes", JSONArray().put("Luma"))
        val catalog = LightProtocolCatalogParser.catalog(
            JSONObject().put("revision", "1").put("protocols", JSONArray().put(protocol)).toString(), "test", preferPackages = false,
        )!!
        // The save must succeed, or no screen would know the light's profile.
        assertTrue(LightProtocolCatalogStore(context).save(catalog))
        light = StandInLight(context, "C0:FF:EE:00:00:01", "Luma-01", service, write)
        backend.signIn(context, phone, "test-device")
    }

    @After fun down() {
        // The activity is closed before the backend stops.
        scenario?.close()
        backend.stop()
    }

    private fun open(screen: AppScreen) {
        // Marks the app debuggable before every launch that carries the review_screen extra.
        context.applicationInfo.flags = context.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        scenario = ActivityScenario.launch(Intent(context, MainActivity::class.java).putExtra("review_screen", screen.name))
    }

    private fun waitForText(text: String) {
        // Uses substring matching, so a label such as "应援设备 · 已连接" is found by any part of it.
        awaitMain("\"$text\" shown") { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * A new store is read on every call, so the list reflects what the app has stored at that
     * moment.
     */
    private fun remembered() = DeviceLocalStore(context).records.value

    /** Opens the device switch, lets the light be found and connects it. */
    private fun connectFromDeviceSwitch() {
        open(AppScreen.DeviceSwitch)
        waitForText("设备管理")
        // The light starts advertising only once the screen is up and scanning.
        light.advertise()
        waitForText("Luma-01")
        // Several rows may offer 连接; the first one is scrolled into view and clicked.
        rule.onAllNodes(hasText("连接") and hasClickAction()).onFirst().performScrollTo().performClick()
        waitForText("应援设备 · 已连接")
    }

    @Test
    fun myDevicesListsThePhonesHistoryAndTheAccountsCloudDevices() {
        // Seeds this phone's history with a second address that never advertises.
        DeviceLocalStore(context).connected("C0:FF:EE:00:00:07", "Luma-07", "lumaband")
        val user = backend.accounts.userByPhone(phone)!!
        // Adds a bound cloud device straight into the backend account, without going through the
        // app.
        user.devices["D-9"] = JSONObject().put("id", "D-9").put("name", "客厅灯棒").put("bound", true).put("model", "LumaBand")
        open(AppScreen.MyDevices)
        waitForText("客厅灯棒")
        // The list is lazy, so the history row has to be scrolled into view before it exists as a
        // node.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Luma-07"))
        rule.onNodeWithText("Luma-07").assertExists()
        rule.onNodeWithText("已绑定").assertExists()
    }

    @Test
    fun deviceSwitchConnectsAFoundLightMakesItActiveAndBindsItToTheAccount() {
        connectFromDeviceSwitch()
        assertEquals(listOf("C0:FF:EE:00:00:01"), remembered().map { it.address })
        // Binding reaches the backend after the connection, so the test polls for it.
        awaitMain("the device bound to the account") {
            backend.accounts.userByPhone(phone)!!.devices["C0:FF:EE:00:00:01"]?.optBoolean("bound") == true
        }
    }

    @Test
    fun forgettingARememberedDeviceFromTheDeviceCenterNeedsConfirmation() {
        DeviceLocalStore(context).connected("C0:FF:EE:00:00:07", "Luma-07", "lumaband")
        open(AppScreen.DeviceManagement)
        waitForText("设备管理")
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Luma-07"))
        // A long press on the row opens its menu, whose remove entry leads to a confirmation.
        rule.onNodeWithText("Luma-07").performTouchInput { longClick() }
        rule.onNodeWithText("移除本机历史").performClick()
        waitForText("移除本机历史？")
        // Nothing is removed before the confirmation is accepted.
        assertEquals(1, remembered().size)
        // More than one clickable node reads 移除; the last one is taken as the confirming button.
        rule.onAllNodes(hasText("移除") and hasClickAction()).onLast().performClick()
        awaitMain("the record removed") { remembered().isEmpty() }
    }

    @Test
    fun aRowComposedWhileItsLightConnectsIsSwipedAwayOnceTheConnectionFails() {
        // The light is already in the history, so its row exists before it is found again.
        DeviceLocalStore(context).connected(light.address, light.name, "lumaband")
        // This light never answers, so the controller's connection timeout fails it.
        Shadow.extract<ShadowBluetoothDevice>(light.device).setGattConnectionInterceptor { }
        open(AppScreen.DeviceManagement)
        waitForText("设备管理")
        light.advertise()
        val list = rule.onNode(hasScrollAction())
        list.performScrollToNode(hasText("Luma-01"))
        rule.onAllNodes(hasText("连接") and hasClickAction()).onFirst().performClick()
        // The row shows its updating state while the connection is pending.
        waitForText("正在更新")
        // Scrolled out and back, the row is composed again while its light connects.
        list.performScrollToIndex(0)
        list.performScrollToNode(hasText("Luma-01"))
        // Moves the looper clock 16 s ahead so that the pending connection can time out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        awaitMain("the connection failed") { rule.onAllNodes(hasText("正在更新")).fetchSemanticsNodes().isEmpty() }
        // A left swipe on the row asks to remove it from this phone's history.
        rule.onNodeWithText("Luma-01").performTouchInput { swipeLeft() }
        waitForText("移除本机历史？")
    }

    @Test
    fun lightSyncTakesAConnectedDeviceOutOfTheSync() {
        connectFromDeviceSwitch()
        rule.onNodeWithText("灯光同步目标").performClick()
        waitForText("多设备灯光同步")
        rule.onNodeWithText("同步中").assertExists()
        // Each device has its own cancel button, labelled with its name for accessibility.
        rule.onNode(hasContentDescription("取消 Luma-01 同步")).performScrollTo().performClick()
        waitForText("不同步")
        // After the cancel, 0 of the 1 connected devices is in the sync.
        rule.onNodeWithText("已自动加入 0/1 台", substring = true).assertExists()
    }

    @Test
    fun theHistoryDialogListsPastDevicesAndRemovesOneAfterConfirming() {
        DeviceLocalStore(context).connected("C0:FF:EE:00:00:07", "Luma-07", "lumaband")
        DeviceLocalStore(context).connected("C0:FF:EE:00:00:08", "Luma-08", "lumaband")
        open(AppScreen.DeviceSwitch)
        waitForText("本机历史记录")
        // The first rows of the history are shown inline; "更多" opens the whole history in a
        // dialog.
        rule.onNodeWithText("更多").performScrollTo().performClick()
        waitForText("编辑")
        rule.onNodeWithText("编辑").performClick()
        // The last Luma-08 node is taken as the dialog's row rather than the inline one.
        rule.onAllNodes(hasText("Luma-08")).onLast().performClick()
        waitForText("移除本机历史记录")
        rule.onAllNodes(hasText("移除") and hasClickAction()).onLast().performClick()
        // Luma-07 must remain and be the only record left.
        awaitMain("Luma-08 removed") { remembered().map { it.name } == listOf("Luma-07") }
    }

    @Test
    fun aDeviceProfileOpenedFromMyDevicesReturnsThereByTheBarAndTheSystemBack() {
        DeviceLocalStore(context).connected("C0:FF:EE:00:00:07", "Luma-07", "lumaband")
        open(AppScreen.MyDevices)
        // openProfile and backOnMyDevices are reused for both ways of going back.
        fun openProfile() {
            rule.onNode(hasScrollAction()).performScrollToNode(hasText("Luma-07"))
            rule.onNodeWithText("Luma-07").performClick()
            waitForText("重命名设备")
        }
        fun backOnMyDevices() = awaitMain("back on my devices") {
            // Back means the profile is gone and the My Devices title is shown again.
            rule.onAllNodes(hasText("重命名设备")).fetchSemanticsNodes().isEmpty() &&
                rule.onAllNodes(hasText("我的设备")).fetchSemanticsNodes().isNotEmpty()
        }
        openProfile()
        rule.onAllNodes(hasContentDescription("返回")).onFirst().performClick()
        backOnMyDevices()
        openProfile()
        // The system back is sent through the activity's dispatcher on the activity's thread.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        backOnMyDevices()
    }

    @Test
    fun theDeviceProfileRenamesTheDeviceAndRefusesABlankName() {
        DeviceLocalStore(context).connected("C0:FF:EE:00:00:07", "Luma-07", "lumaband")
        // The profile screen opens on the only remembered device.
        open(AppScreen.LightstickProfile)
        waitForText("重命名设备")
        rule.onNodeWithText("重命名设备").performScrollTo().performClick()
        // Clearing the field and saving must show the blank-name error instead of saving.
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNodeWithText("保存").performClick()
        waitForText("设备名称不能为空")
        rule.onNode(hasSetTextAction()).performTextInput("客厅灯棒")
        rule.onNodeWithText("保存").performClick()
        // single() also proves that the rename did not add a second record.
        awaitMain("the new name saved") { remembered().single().displayName == "客厅灯棒" }
    }

    @Test
    fun aPhotoAvatarIsCutOutAndASystemAvatarCanBePicked() {
        // The photo is the same disc on grey that the cut-out needs to find a subject.
        val photo = File(context.filesDir, "photo.png")
        val bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(Color.rgb(235, 235, 240))
            drawCircle(200f, 200f, 90f, Paint().apply { color = Color.rgb(200, 30, 120) })
        }
        photo.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        DeviceLocalStore(context).apply {
            connected("C0:FF:EE:00:00:07", "Luma-07", "lumaband")
            // The photo becomes the device's avatar before the settings screen opens.
            avatar("C0:FF:EE:00:00:07", HomeBackgroundAsset(Uri.fromFile(photo).toString()))
        }
        open(AppScreen.DeviceSettings)
        waitForText("重命名设备")
        // The avatar is the first control after the back button.
        rule.onAllNodes(hasClickAction())[1].performClick()
        rule.onNodeWithText("一键抠图").performClick()
        waitForText("抠图完成")
        val cutout = remembered().single().avatarUri!!
        // The assertion message is the stored URI; the 36 characters are a UUID in hex with
        // dashes.
        assertTrue(cutout, Regex(".*/DeviceAvatars/cutout-[0-9a-f-]{36}\\.png").matches(cutout))
        rule.onAllNodes(hasClickAction())[1].performClick()
        rule.onNodeWithText("系统默认头像").performClick()
        rule.onNodeWithText("冰蓝").performClick()
        waitForText("已选择系统头像")
        // Choosing the blue system avatar stores that drawable's resource URI in place of the
        // cut-out.
        assertEquals(resourceAssetUri(context, R.drawable.device_avatar_blue), remembered().single().avatarUri)
    }

    @Test
    fun aLongPressOnTheProtocolUpdateOpensTheDeveloperProtocolsAndAPasscodeIsRefused() {
        open(AppScreen.DeviceSwitch)
        waitForText("设备管理")
        // The dialog's window is drawn by hand (see untilDrawn).
        rule.mainClock.autoAdvance = false
        // The long press is sent as a semantics action on the button's test tag.
        rule.onNode(hasTestTag("device-protocol-update-button")).performSemanticsAction(SemanticsActions.OnLongClick)
        rule.untilDrawn(scenario!!) { rule.onAllNodes(hasText("开启开发调试协议")).fetchSemanticsNodes().isNotEmpty() }
        // "1234" is entered as the passcode, and the test expects it to be refused.
        rule.onNode(hasSetTextAction()).performTextInput("1234")
        rule.untilDrawn(scenario!!) { true }
        rule.onNode(hasText("开启") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        rule.untilDrawn(scenario!!) { rule.onAllNodes(hasText("高级协议密码不正确")).fetchSemanticsNodes().isNotEmpty() }
        // The refusal must come after a request to the backend's acquire path, not from the app
        // alone.
        assertTrue(backend.received.any { it.path?.endsWith("/advanced-protocols/acquire") == true })
    }
}
