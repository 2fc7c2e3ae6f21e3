/*
 * Calls the root's account actions directly, without an activity. The actions receive Compose
 * state holders, and the tests check what changes in that state and on the Backend. Each test
 * starts signed in: up starts the Backend, builds the client and the auth repository over
 * shared-preference stores, requests a code, logs in with the code the Backend recorded, then
 * copies the stored session into authSession. The actions get a main-looper Handler and finish
 * later, so waitFor keeps idling the Robolectric main looper until the watched state changes.
 */
package com.belnefen.lightcontrol

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.auth.SharedPreferencesAuthSessionStore
import com.belnefen.lightcontrol.auth.SharedPreferencesAuthTokenStore
import com.belnefen.lightcontrol.ble.NativeLightBleController
import com.belnefen.lightcontrol.data.account.AccountRepository
import com.belnefen.lightcontrol.data.party.PartyLightFollowCoordinator
import com.belnefen.lightcontrol.data.party.PartyLightSyncStreamClient
import com.belnefen.lightcontrol.data.party.PartyRealtimeSession
import com.belnefen.lightcontrol.data.party.PartyRepository
import com.belnefen.lightcontrol.network.BelnefenApiClient
import com.belnefen.lightcontrol.stubs.Backend
import com.belnefen.lightcontrol.stubs.accounts
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The root's account actions (logout, account deletion, profile save) against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class RootAccountActionsTest {
    private val backend = Backend()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val sessions = SharedPreferencesAuthSessionStore(context)
    private val tokens = SharedPreferencesAuthTokenStore(context)
    private lateinit var auth: DefaultAuthRepository
    private lateinit var api: BelnefenApiClient
    /**
     * Under Robolectric, work posted here runs only when the main looper is idled, which waitFor
     * does.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val phone = "13700137000"

    private val busy = mutableStateOf(false)
    /**
     * Seeded before login, then overwritten at the end of up.
     */
    private val authSession = mutableStateOf(sessions.snapshot())
    /**
     * Starts on AccountManagement, so a test can tell whether an action moved to Main or left the
     * screen as it was.
     */
    private val currentScreen = mutableStateOf(AppScreen.AccountManagement)
    private val selectedTab = mutableIntStateOf(0)
    /**
     * A joined room and a follow status, both of which logout must clear.
     */
    private val room = mutableStateOf<PartyRoomSummary?>(PartyRoomSummary("r1", "房间", "", false, 1, 10))
    private val followStatus = mutableStateOf("跟随中")

    @Before fun up() {
        backend.start()
        api = BelnefenApiClient(tokens)
        auth = DefaultAuthRepository(api, tokens, sessions)
        auth.sendCode(phone, "d1")
        auth.loginWithCode(phone, backend.accounts.codes.getValue(phone).first, "d1", auth.beginLoginAttempt())
        authSession.value = sessions.snapshot()
    }

    @After fun down() = backend.stop()

    /**
     * Checks the condition, idles the main looper and sleeps 10 ms, repeating for up to ten
     * seconds; once the deadline passes, check throws IllegalStateException with "timed out".
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Built fresh for each action; its callbacks do nothing, and its first lambda always answers
     * false.
     */
    private fun partyRealtime() = PartyRealtimeSession(context, { false }, {}, { _, _ -> }, api)
    /**
     * Uses the shared client and token store, a BLE controller given an empty list, and a final
     * lambda that returns null.
     */
    private fun follow() = PartyLightFollowCoordinator(PartyRepository(api), PartyLightSyncStreamClient(tokens), NativeLightBleController(context, emptyList())) { null }

    @Test
    fun logoutEndsTheServersSessionAndShowsTheProfileTabSignedOut() {
        val pendingJoin = mutableStateOf<PartyRoomSummary?>(room.value)
        LogoutCurrentAccountAction(
            auth, busy, partyRealtime(), follow(), followStatus, mutableStateOf(""), room, mutableStateOf("上次登录"), handler,
            sessions, context, authSession, mutableStateOf(AppScreen.PartyRoomList), pendingJoin, selectedTab, currentScreen,
        ).invoke()
        // invoke sets busy before any network result comes back.
        assertTrue(busy.value)
        waitFor { !busy.value }
        assertFalse(authSession.value.isLoggedIn)
        // Logout must end the session on the Backend as well as clearing local state.
        assertTrue(backend.accounts.sessions.isEmpty())
        assertEquals(AppScreen.Main, currentScreen.value)
        // After logout the root shows Main with the Profile tab selected.
        assertEquals(AppTab.Profile.ordinal, selectedTab.intValue)
        assertNull(room.value)
        assertNull(pendingJoin.value)
        assertEquals("", followStatus.value)
    }

    @Test
    fun deletingTheAccountRemovesItAndAFailureKeepsTheSession() {
        val status = mutableStateOf("")
        fun delete() = AuthSessionAction(
            auth, busy, status, handler, sessions, context, partyRealtime(), follow(), followStatus, mutableStateOf(""), room,
            mutableStateOf(""), authSession, mutableStateOf(AppScreen.Main), mutableStateOf<PartyRoomSummary?>(null), selectedTab, currentScreen,
        ).invoke()
        // A network failure: the server setting points at a closed port.
        System.setProperty("belnefen.server", "http://127.0.0.1:1")
        delete()
        waitFor { !busy.value }
        // The failed deletion reports a status starting with "注销失败" and leaves the session and the
        // screen unchanged.
        assertTrue(status.value.startsWith("注销失败"))
        assertTrue(authSession.value.isLoggedIn)
        assertEquals(AppScreen.AccountManagement, currentScreen.value)
        // Pointing the property back at the Backend lets the same action succeed on the second
        // call.
        System.setProperty("belnefen.server", backend.url)
        delete()
        waitFor { !busy.value }
        assertEquals("账号已注销", status.value)
        assertFalse(authSession.value.isLoggedIn)
        // The Backend is created fresh for each test, so an empty users map shows this test's
        // account was deleted.
        assertTrue(backend.accounts.users.isEmpty())
        assertEquals(AppScreen.Main, currentScreen.value)
    }

    @Test
    fun aProfileDraftIsSavedAndABlankNameIsRefused() {
        val status = mutableStateOf("")
        val snapshot = mutableStateOf<ProfileRemoteSnapshot?>(null)
        val generation = mutableIntStateOf(0)
        val saved = mutableListOf<ProfileRemoteSnapshot>()
        val failures = mutableListOf<String>()
        // Invoked with a draft plus success and failure callbacks; the status and snapshot states
        // are handed in for the action to update.
        val save = ProfileDraftAction(auth, context, authSession, generation, AccountRepository(api), handler, status, snapshot, mutableStateOf(""))
        // A blank nickname goes to the failure callback. saved.single() at the end proves that
        // this refused draft added nothing.
        save(ProfileDraft("", "签名", "", "purple", "#8B5CF6", null), { s: ProfileRemoteSnapshot -> saved += s }, { m: String -> failures += m })
        waitFor { failures.isNotEmpty() }
        assertEquals("保存失败：昵称不能为空", failures.single())
        save(ProfileDraft("新名字", "签名", "", "purple", "#8B5CF6", null), { s: ProfileRemoteSnapshot -> saved += s }, { m: String -> failures += m })
        waitFor { saved.isNotEmpty() }
        assertEquals("新名字", saved.single().nickname)
        // A successful save also fills the shared snapshot, renames the session's display name and
        // updates the Backend's user.
        assertEquals("签名", snapshot.value?.signature)
        assertEquals("新名字", authSession.value.displayName)
        assertEquals("新名字", backend.accounts.users.values.single().username)
    }
}
