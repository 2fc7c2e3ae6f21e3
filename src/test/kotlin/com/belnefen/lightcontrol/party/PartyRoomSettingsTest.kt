/*
 * Drives MainActivity's room-settings, delete, back and unblock flows under Robolectric, against
 * an in-process Backend, with a phone user signed in. Rooms are made through PartyUser
 * repositories and opened from the list once the app has a socket in them. Results are read back
 * from the PartyRoom objects the backend keeps. The cover test hands a picture to the document
 * picker through the shadow content resolver, then decodes the uploaded asset; that is why native
 * graphics mode is on, so bitmaps hold real pixels.
 */
package com.belnefen.lightcontrol.party

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belnefen.lightcontrol.AppScreen
import com.belnefen.lightcontrol.MainActivity
import com.belnefen.lightcontrol.auth.SharedPreferencesAuthSessionStore
import com.belnefen.lightcontrol.data.party.PartyUser
import com.belnefen.lightcontrol.data.party.awaitMain
import com.belnefen.lightcontrol.data.party.data
import com.belnefen.lightcontrol.signIn
import com.belnefen.lightcontrol.stubs.Backend
import com.belnefen.lightcontrol.stubs.PartyRoom
import com.belnefen.lightcontrol.stubs.party
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The owner's room settings, the party screens' back and unblocking, as MainActivity joins them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w390dp-h844dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PartyRoomSettingsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val backend = Backend()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Set only by open; down closes it when present.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun up() {
        backend.start()
        backend.signIn(context, "13700137000", "test-device")
    }

    @After fun down() {
        scenario?.close()
        backend.stop()
    }

    private val me get() = SharedPreferencesAuthSessionStore(context).snapshot().userId!!

    private fun open(screen: AppScreen) {
        // Adds FLAG_DEBUGGABLE to the application's flags before launch; the screen goes in the
        // review_screen extra by its enum name.
        context.applicationInfo.flags = context.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        scenario = ActivityScenario.launch(Intent(context, MainActivity::class.java).putExtra("review_screen", screen.name))
    }

    /**
     * Passes once any node contains the text as a substring, and fails after 10 seconds.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** A room of the given host, opened from the app's list once its channel is up. */
    private fun openRoom(host: String, title: String): PartyRoom {
        // Public, no password, capacity 10, which the validation test reads back unchanged.
        val id = PartyUser(host).repository.createRoom(title, "", false, null, 10, "", false, true, "房主").data().getString("id")
        open(AppScreen.PartyRoomList)
        waitForText(title)
        rule.onNodeWithText(title).performClick()
        val room = backend.party.rooms.getValue(id)
        // Returns once any socket is open in the room, read under the room's lock.
        awaitMain("in the room's channel") { synchronized(room) { room.sockets.isNotEmpty() } }
        return room
    }

    /** The user's own room and its settings screen. */
    private fun openSettings(title: String): PartyRoom {
        // The signed-in user hosts the room, so its settings entry is theirs to open.
        val room = openRoom(me, title)
        rule.onNodeWithText("房间设置").performScrollTo().performClick()
        waitForText("保存设置")
        return room
    }

    private fun save() = rule.onNodeWithText("保存设置").performScrollTo().performClick()

    /** A picture the document picker hands back, served by the content resolver. */
    private fun pickPicture() {
        // An 800 by 600 solid blue PNG is written to the cache, so the crop must change both its
        // size and its shape.
        val file = File(context.cacheDir, "cover.png")
        file.outputStream().use {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        val uri = Uri.parse("content://com.belnefen.test.documents/cover.png")
        // The shadow content resolver serves the file's bytes for this content URI.
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        // Must follow the click that opened the picker: that intent is taken from the shadow
        // activity and answered with RESULT_OK and the URI.
        scenario!!.onActivity { activity ->
            val shadow = shadowOf(activity)
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
    }

    @Test
    fun ownerChangesTheRoomsNamePasswordAndCover() {
        val room = openSettings("旧名字派对")
        // Field 0 holds the room name; clearing it lets the new name replace the old one.
        rule.onAllNodes(hasSetTextAction())[0].performTextClearance()
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("新名字派对")
        // Once the room is private, field 1 takes the password and field 2 the capacity.
        rule.onNode(isToggleable()).performClick()
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("1357")
        rule.onNodeWithText("选择房间头像").performClick()
        pickPicture()
        waitForText("裁切房间头像")
        rule.onNodeWithText("完成").performClick()
        // The cropped cover stays local until save, and the screen says so.
        waitForText("新封面尚未提交")
        save()
        // The new title on the server shows the save went through; only then are the other fields
        // checked.
        awaitMain("the saved settings") { room.json.optString("title") == "新名字派对" }
        waitForText("房间设置已保存")
        assertTrue(room.json.getBoolean("isPrivate"))
        assertEquals("1357", room.json.getString("password"))
        // The cropped cover went up as a 512 px square picture and the room now names its asset.
        val asset = room.json.getString("coverAsset").substringAfterLast("/")
        // Decoding the uploaded bytes must give 512 by 512, down from the 800 by 600 original.
        val cover = backend.party.assets.getValue(asset).let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        assertEquals(512 to 512, cover.width to cover.height)
    }

    @Test
    fun ownerDeletesTheRoomFromItsSettings() {
        val room = openSettings("将删除派对")
        // Found by its test tag; the dialog's delete button then confirms.
        rule.onNodeWithTag("party-delete-room-open-button").performScrollTo().performClick()
        rule.onNodeWithText("删除").performClick()
        // The backend marks the room deleted, and the app goes back to the list.
        awaitMain("the room deleted") { room.deleted }
        waitForText("派对房间")
    }

    @Test
    fun settingsRefuseAPrivateRoomWithoutItsFourDigitsAndACapacityOutOfRange() {
        val room = openSettings("校验派对")
        rule.onNode(isToggleable()).performClick()
        // Two digits only, which must be refused before anything is sent.
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("12")
        save()
        waitForText("请设置 4 位数字密码")
        // Appended to the 12 already there, this gives 1234, so the next error is the capacity's.
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("34")
        rule.onAllNodes(hasSetTextAction())[2].performTextClearance()
        // Capacity 0 lies outside the 1 to 100 range.
        rule.onAllNodes(hasSetTextAction())[2].performTextInput("0")
        save()
        waitForText("人数上限需在 1 到 100 之间")
        // Nothing was sent: the room keeps its settings.
        assertFalse(room.json.getBoolean("isPrivate"))
        assertEquals(10, room.json.getInt("capacity"))
    }

    @Test
    fun savingARoomTheServerNoLongerHasClosesIt() {
        val room = openSettings("消失派对")
        // Marked deleted on the server only, so the app's save meets a room the server no longer
        // has.
        room.deleted = true
        save()
        waitForText("派对房间")
        // The closed room must also drop out of the list.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("消失派对")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun thePartyScreensBackReturnsFromCreateToTheListAndFromTheListToMain() {
        open(AppScreen.PartyCreateRoom)
        waitForText("加入私密房间")
        // One back press leaves the create screen for the list.
        rule.onNode(hasContentDescription("返回")).performClick()
        waitForText("派对房间")
        rule.onNode(hasContentDescription("返回")).performClick()
        // A second press leaves the party screens, shown by the list's create text going away.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("创建房间")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aBlockedUserIsUnblockedFromTheSafetyCenter() {
        openRoom("host5", "解除派对")
        // Added straight to the backend's list after the room opens, so the safety center has to
        // read it from the server.
        backend.party.blocks += JSONObject().put("userId", me).put("targetUserId", "host6")
            .put("targetDisplayName", "房主六").put("createdAt", "2026-12-16T08:00:00Z")
        rule.onNodeWithText("屏蔽与举报").performScrollTo().performClick()
        waitForText("已屏蔽名单")
        // Cancel on the entry opens a confirm dialog that names the blocked user.
        rule.onNodeWithText("取消").performScrollTo().performClick()
        waitForText("取消屏蔽 房主六？")
        rule.onNodeWithText("确认").performClick()
        waitForText("已取消屏蔽 房主六。")
        // After the confirm, the server's block list is empty.
        assertTrue(backend.party.blocks.isEmpty())
        waitForText("暂无屏蔽记录")
    }
}
