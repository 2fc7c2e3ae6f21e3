/*
 * Calls the plain functions behind the home dashboard without launching an activity.
 * homeCardLayout and homeCropLayouts give the card's size, while refreshHomeNotifications and
 * readHomeNotification maintain the notification list. The notification tests sign in through
 * DefaultAuthRepository against Backend. They then call those functions with the same items,
 * status and generation holders, so each call starts from what the previous one left.
 * HomeNotificationArchive holds deletions per account on the device, and runBlocking runs each
 * suspending call to its end before the assertions.
 */
package com.belnefen.lightcontrol

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.auth.SharedPreferencesAuthSessionStore
import com.belnefen.lightcontrol.auth.SharedPreferencesAuthTokenStore
import com.belnefen.lightcontrol.data.account.AccountRepository
import com.belnefen.lightcontrol.network.BelnefenApiClient
import com.belnefen.lightcontrol.stubs.Backend
import com.belnefen.lightcontrol.stubs.accounts
import com.belnefen.lightcontrol.ui.screens.home.homeCardLayout
import com.belnefen.lightcontrol.ui.screens.home.homeCropLayouts
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the home dashboard rests on: its card metrics and the notifications' reads, archive and deletions. */
@RunWith(RobolectricTestRunner::class)
class HomeRulesTest {
    @Test
    fun theCardScalesWithTheWindowWithinItsBoundsAndKeepsItsMinimumHeight() {
        val phone = homeCardLayout(390f, 844f)
        // On a 390×844 window the scale is 390/430, about 0.907; the expected height is then 844 −
        // 48 − 20 − 94.33 − 74, about 607.7.
        assertEquals(390f / 430f, phone.scale, 1e-4f)
        assertEquals(356f, phone.width, 1e-4f)
        assertEquals(844f - 48f - 20f - 104f * phone.scale - 74f, phone.height, 1e-3f)

        val small = homeCardLayout(320f, 568f)
        // 320/430 is about 0.744, which is raised to 0.84. The height formula gives 568 − 142 −
        // 87.36 = 338.64, under the 340 minimum, so the height is 340.
        assertEquals(0.84f, small.scale, 1e-4f)
        assertEquals(340f, small.height, 1e-4f)
        // 1000/430 is above 2, and the scale is capped at 1.
        assertEquals(1f, homeCardLayout(1000f, 1400f).scale, 1e-4f)

        // A landscape window crops for both orientations: the portrait layout from its short side.
        val (portrait, landscape) = homeCropLayouts(844f, 390f, 0f, 0f)
        assertEquals(phone, portrait)
        // Both expected widths, 356 from a 390 side and 810 from an 844 side, are 34 less than the
        // window side. The 390-high landscape leaves under 340 for any scale of at least 0.84, so
        // its height is the 340 minimum.
        assertEquals(810f, landscape.width, 1e-4f)
        assertEquals(340f, landscape.height, 1e-4f)
    }

    private val backend = Backend()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val tokens = SharedPreferencesAuthTokenStore(context)
    private val sessions = SharedPreferencesAuthSessionStore(context)
    private val auth = DefaultAuthRepository(BelnefenApiClient(tokens), tokens, sessions)
    private val accounts = AccountRepository(BelnefenApiClient(tokens))
    private val archive = HomeNotificationArchive(context)
    private val items = mutableStateOf(emptyList<HomeNotificationItem>())
    private val status = mutableStateOf("")
    /**
     * Shared across every refresh call in a test, alongside items and status.
     */
    private val generation = mutableIntStateOf(0)

    @Before fun up() { backend.start() }
    @After fun down() { backend.stop() }

    /**
     * Logs in with the code Backend recorded for the phone, the first member of its codes entry.
     * The user id comes from the stored session, and !! fails if login stored none.
     */
    private fun signIn(phone: String): String {
        auth.sendCode(phone, "d1")
        auth.loginWithCode(phone, backend.accounts.codes.getValue(phone).first, "d1")
        return sessions.snapshot().userId!!
    }

    private fun refresh() = runBlocking { refreshHomeNotifications(auth, accounts, archive, items, status, generation) }

    @Test
    fun aDeletedNotificationStaysGoneForItsAccountOnly() {
        val first = signIn("13800138001")
        refresh()
        // A new account lists exactly one notification; single() fails otherwise.
        val welcome = items.value.single()
        // The deletion is recorded in the archive for the first account only.
        archive.delete(first, welcome.id)
        backend.accounts.users.getValue(first).notifications += JSONObject().put("id", "n-later").put("title", "更新").put("unread", false)
        refresh()
        // The deleted id stays out even though Backend still lists it, and the new notification
        // arrives as read.
        assertEquals(listOf("n-later"), items.value.map { it.id })
        assertEquals(false, items.value.single().unread)

        // Another account on this phone still lists a notification of the same id.
        val second = signIn("13800138002")
        // The second account's own notification is given the deleted id, and it is still listed,
        // so a deletion is tied to the account as well as the id.
        backend.accounts.users.getValue(second).notifications.first().put("id", welcome.id)
        refresh()
        assertEquals(listOf(welcome.id), items.value.map { it.id })
    }

    @Test
    fun aListReadFromBeforeANotificationWasReadKeepsItRead() {
        val user = backend.accounts.users.getValue(signIn("13800138004"))
        refresh()
        // Marks the single notification read through the account service before Backend's copy is
        // flipped back to unread.
        runBlocking { readHomeNotification(auth, accounts, items.value.single(), items, status) }
        // An answer the server gave before the read still lists it unread.
        user.notifications.first().put("unread", true)
        refresh()
        // The refresh keeps the local read over the unread flag that Backend now returns.
        assertEquals(false, items.value.single().unread)
    }

    @Test
    fun aFailedReadKeepsTheListAndSignedOutThereAreNone() {
        signIn("13800138003")
        refresh()
        val listed = items.value
        // Backend knows no notification with this id, so the read fails: items are unchanged and
        // the status starts with 标记已读失败.
        runBlocking { readHomeNotification(auth, accounts, listed.single().copy(id = "missing"), items, status) }
        assertEquals(listed, items.value)
        assertTrue(status.value, status.value.startsWith("标记已读失败"))

        // With Backend's server shut down, the refresh fails and keeps the last list, with a
        // status starting 消息读取失败.
        backend.server.shutdown()
        refresh()
        assertEquals(listed, items.value)
        assertTrue(status.value, status.value.startsWith("消息读取失败"))

        // Once the local session is cleared, the refresh empties the list and sets the login
        // prompt as the status.
        auth.clearLocalSession()
        refresh()
        assertEquals(emptyList<HomeNotificationItem>(), items.value)
        assertEquals("登录后查看消息", status.value)
    }
}
