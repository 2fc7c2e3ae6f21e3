/*
 * Drives MainActivity under Robolectric against a Backend that is started before each test and
 * stopped after it, checking how the profile avatar is read, reset and cropped. Each test first
 * signs an account in on Backend, so the launched activity finds a session. It then edits that
 * account's Backend record, or reads the record back after the app saves. One test seeds a small
 * PNG avatar and restores the default. The other answers the document picker with a 300×200
 * picture and expects a 200×200 JPEG data URI in the profile, plus a matching file in filesDir.
 */
package com.belnefen.lightcontrol

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.util.Base64
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belnefen.lightcontrol.stubs.Accounts
import com.belnefen.lightcontrol.stubs.Backend
import com.belnefen.lightcontrol.stubs.accounts
import java.io.ByteArrayOutputStream
import java.io.File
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

/** The profile avatar's crop (ImageCropSheet through LocalImageCrop) from MainActivity, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w390dp-h844dp-xxhdpi")
class AvatarCropJobsTest {
    /**
     * An empty rule launches no activity itself: each test launches MainActivity through
     * ActivityScenario after seeding Backend, and the rule then reaches that activity's compose
     * hierarchy.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val backend = Backend()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Kept so down() can close the scenario; it stays null when a test fails before launching,
     * which the safe call in down() allows for.
     */
    private var opened: ActivityScenario<MainActivity>? = null

    @Before fun up() { backend.start() }
    @After fun down() { opened?.close(); backend.stop() }

    /** Signs the phone's account in and gives its record on the backend stand-in. */
    private fun signIn(phone: String): Accounts.User = backend.accounts.users.getValue(backend.signIn(context, phone))

    @Test
    fun theAccountsAvatarIsReadAndRestoringTheDefaultSavesNone() {
        val user = signIn("13600136004")
        // An 8×8 blank ARGB bitmap compressed to PNG gives a small, decodable image to seed as the
        // account's avatar.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // NO_WRAP keeps the Base64 payload free of line breaks, so the data URI is a single
        // unbroken string.
        user.profile.put("avatar", "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP))
        user.username = "星光用户"
        opened = ActivityScenario.launch(Intent(context, MainActivity::class.java))
        // The Profile tab reads the account's profile (its name shows it read); its account card opens the profile.
        rule.onNodeWithText("我的").performClick()
        // Waiting for the username proves the profile was read from Backend before its account
        // card is clicked.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("星光用户")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("星光用户").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("恢复默认头像")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("恢复默认头像").performClick()
        rule.onNode(hasText("保存资料")).performScrollTo().performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("资料已保存")).fetchSemanticsNodes().isNotEmpty() }
        // After saving with the default restored, Backend holds an empty string for the avatar
        // rather than the seeded data URI.
        assertEquals("", user.profile.getString("avatar"))
    }

    @Test
    fun aPickedPhotoIsCroppedSquareAndSavedAsTheAccountsAvatar() {
        val user = signIn("13600136003")
        // Every launch in these tests that sends the review_screen extra sets this flag first;
        // here the extra opens ProfileDetail directly.
        context.applicationInfo.flags = context.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        opened = ActivityScenario.launch(Intent(context, MainActivity::class.java).putExtra("review_screen", AppScreen.ProfileDetail.name))
        var activity: MainActivity? = null
        // onActivity runs on the main thread and hands out the activity, whose shadow is needed to
        // read and answer the picker request.
        opened!!.onActivity { activity = it }

        rule.waitUntil(10_000) { rule.onAllNodes(hasText("保存资料")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasContentDescription("更换个人头像")).performClick()
        rule.waitForIdle()
        val shadow = shadowOf(activity!!)
        // The avatar button starts ACTION_OPEN_DOCUMENT for a result; taking that request lets the
        // test send the answer itself.
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        // A 300×200 magenta picture is wider than it is tall, so a square crop has to cut away
        // part of its width.
        val photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.MAGENTA) }
        val file = File(context.cacheDir, "photo.png").apply { outputStream().use { photo.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        val uri = Uri.parse("content://com.belnefen.test.documents/photo.png")
        // Registering the content URI with the shadow resolver makes any stream opened on it read
        // the PNG written to the cache.
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        // The picker result is delivered inside runOnIdle, after compose has settled, as RESULT_OK
        // with the URI as its data.
        rule.runOnIdle { shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri)) }

        rule.waitUntil(10_000) { rule.onAllNodes(hasText("裁切个人头像")).fetchSemanticsNodes().isNotEmpty() }
        // Done is enabled once the photo is read.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("完成") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText("完成") and isEnabled()).performClick()
        // The crop is written off the main thread.
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("裁切个人头像")).fetchSemanticsNodes().isEmpty() }
        rule.onNode(hasText("昵称") and hasSetTextAction()).performTextReplacement("星光")
        rule.onNode(hasText("保存资料")).performScrollTo().performClick()

        rule.waitUntil(10_000) { rule.onAllNodes(hasText("资料已保存")).fetchSemanticsNodes().isNotEmpty() }
        val avatar = user.profile.getString("avatar")
        // The first 40 characters serve as the failure message, which is enough to show which data
        // URI prefix came back.
        assertTrue(avatar.take(40), avatar.startsWith("data:image/jpeg;base64,"))
        val bytes = Base64.decode(avatar.substringAfter(','), Base64.DEFAULT)
        val saved = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // The picture's 200-pixel height bounds the square, so the decoded JPEG is 200×200 and not
        // 300 wide.
        assertEquals(200 to 200, saved.width to saved.height)
        // The crop is also kept in filesDir under profile-avatar-, a 36-character UUID-shaped id
        // and .jpg.
        assertTrue(context.filesDir.list()!!.any { Regex("profile-avatar-[0-9a-f-]{36}\\.jpg").matches(it) })
    }
}
