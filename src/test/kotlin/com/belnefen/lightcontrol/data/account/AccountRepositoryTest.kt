package com.belnefen.lightcontrol.data.account

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableIntStateOf
import com.belnefen.lightcontrol.AppScreen
import com.belnefen.lightcontrol.PointsRemoteStatus
import com.belnefen.lightcontrol.ProfileRemoteSnapshot
import com.belnefen.lightcontrol.VipMemberRemoteStatus
import com.belnefen.lightcontrol.data.content.ContentRepository
import com.belnefen.lightcontrol.refreshMineStatsIfNeeded
import com.belnefen.lightcontrol.access.CreativeFeature
import com.belnefen.lightcontrol.access.CreativeFeatureAccess
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.auth.SharedPreferencesAuthSessionStore
import com.belnefen.lightcontrol.auth.SharedPreferencesAuthTokenStore
import com.belnefen.lightcontrol.data.support.SupportRepository
import com.belnefen.lightcontrol.network.ApiResult
import com.belnefen.lightcontrol.network.BelnefenApiClient
import com.belnefen.lightcontrol.performRealCheckIn
import com.belnefen.lightcontrol.stubs.Backend
import com.belnefen.lightcontrol.stubs.accounts
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The account repositories' rules against the backend stand-in, signed in as one account. */
@RunWith(RobolectricTestRunner::class)
class AccountRepositoryTest {
    private val backend = Backend()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val tokens = SharedPreferencesAuthTokenStore(context)
    private val sessions = SharedPreferencesAuthSessionStore(context)
    /**
     * This client is given no invalidation callback.
     */
    private val client = BelnefenApiClient(tokens)
    private val auth = DefaultAuthRepository(client, tokens, sessions)
    private val accounts = AccountRepository(client)
    private lateinit var token: String

    /**
     * Sends a code, reads it back from the backend, signs in with it and keeps the resulting token
     * for the calls that take one explicitly.
     */
    @Before fun up() {
        backend.start()
        auth.sendCode("13900139000", "d1")
        auth.loginWithCode("13900139000", backend.accounts.codes.getValue("13900139000").first, "d1")
        token = tokens.currentToken()!!
    }

    @After fun down() { backend.stop() }

    /**
     * Any result other than Success fails the test with the result's text, so a wrong response
     * shows up where it happened.
     */
    private fun data(result: ApiResult<String>) = JSONObject((result as? ApiResult.Success ?: error(result.toString())).value).getJSONObject("data")
    private fun errorCode(result: ApiResult<*>) = (result as ApiResult.Failure).error.code

    @Test
    fun addresses_firstIsDefault_defaultMoves_andIncompleteOnesAreRefusedBeforeSending() {
        val home = data(accounts.createAddress("张三", "13900139000", "上海市", "一号路 1 号", token)).getString("id")
        val work = data(accounts.createAddress("李四", "13700137000", "北京市", "二号路 2 号", token)).getString("id")
        // Right after both addresses are created, the first item listed is marked default.
        assertTrue(data(accounts.addresses(token)).getJSONArray("items").getJSONObject(0).getBoolean("isDefault"))

        // backend.received is unchanged after both calls, so an empty phone and an id of ".." are
        // refused before any request goes out.
        val sent = backend.received.size
        assertEquals("address_missing_field", errorCode(accounts.updateAddress(work, "李四", "", "北京市", "x", token)))
        assertEquals("address_missing_id", errorCode(accounts.deleteAddress("..", token)))
        assertEquals(sent, backend.received.size)

        assertEquals("三号路 3 号", data(accounts.updateAddress(work, "李四", "13700137000", "北京市", "三号路 3 号", token)).getString("detail"))
        // Making the second address default returns it with isDefault set to true.
        assertTrue(data(accounts.setDefaultAddress(work, token)).getBoolean("isDefault"))
        accounts.deleteAddress(work, token)
        val left = data(accounts.addresses(token)).getJSONArray("items")
        assertEquals(1, left.length())
        assertEquals(home, left.getJSONObject(0).getString("id"))
        // Once the default address is deleted, the only address left is default again.
        assertTrue(left.getJSONObject(0).getBoolean("isDefault"))
    }

    @Test
    fun checkIn_paysOncePerDay_andLandsInTheGrowthStoreAndStates() = runBlocking {
        // The growth store is opened for the signed-in user id, so the session must already hold
        // one.
        val growth = GrowthStore(context).apply { open(sessions.snapshot().userId!!) }
        val points = mutableStateOf(PointsRemoteStatus())
        val api = mutableStateOf("")
        val status = mutableStateOf("")
        var done: Pair<Boolean, String>? = null
        // Runs the app's check-in flow with a fresh account-action ticket. The callback records
        // success and the message, and the flow fills the points state and the local growth store.
        performRealCheckIn(auth, auth.beginAccountAction()!!, growth, { ok, text -> done = ok to text }, accounts, points, api, status)
        assertEquals(true, done?.first)
        assertEquals(1, points.value.totalPoints)
        assertEquals(true, points.value.signedToday)
        assertEquals(1, growth.state.value.points)
        assertTrue(growth.state.value.checkedToday)

        // A second check-in on the same day is marked duplicate, pays 0 and leaves the total at 1.
        val again = data(accounts.checkIn(token))
        assertTrue(again.getBoolean("duplicate"))
        assertEquals(0, again.getInt("reward"))
        assertEquals(1, again.getJSONObject("points").getInt("totalPoints"))
    }

    @Test
    fun aDeviceEarnsItsConnectRewardOncePerDay_andUsageByTenMinuteBlocks() {
        val first = data(accounts.deviceReady("AA:BB", "灯棒", "Stick", "SN1", -50, token))
        assertEquals(1, first.getJSONArray("growthEvents").length())
        // The same device reported ready again on the same day earns no event.
        assertEquals(0, data(accounts.deviceReady("AA:BB", "灯棒", "Stick", "SN1", -50, token)).getJSONArray("growthEvents").length())
        // 1300 seconds of use hold two full 600-second blocks, which gives two growth events; the
        // 100 seconds left over mean the next award is 600 - 100 = 500 seconds away.
        val usage = data(accounts.deviceUsage("AA:BB", "灯棒", "Stick", "SN1", -50, 1300, "a", "b", token))
        assertEquals(2, usage.getJSONArray("growthEvents").length())
        assertEquals(500, usage.getJSONObject("usage").getInt("nextAwardInSeconds"))
        assertEquals(4, usage.getJSONObject("points").getInt("totalPoints"))
        // Repeated reports for the same address leave a single device in the list.
        assertEquals(1, data(accounts.devices(token)).getJSONArray("items").length())
    }

    @Test
    fun feedbackCarriesItsAttachment_andBelongsToTheSignedInUser() {
        val support = SupportRepository(client)
        val userId = sessions.snapshot().userId!!
        // The attachment is sent as a data URL, and the backend records that the feedback has one.
        val sent = support.submitFeedback("连接", "搜不到设备", "qq", "截图", "a.png", "image/png", "data:image/png;base64,AAAA", token, userId)
        assertTrue(sent is ApiResult.Success)
        assertTrue(backend.accounts.users.getValue(userId).feedback.single().getBoolean("hasAttachment"))
        // A receipt for another user is not accepted.
        assertEquals("invalid_response", errorCode(support.submitFeedback("连接", "x", "", "", "", "", "", token, "someone-else")))
        assertTrue(data(support.helpFaqs()).getJSONArray("items").length() > 0)
    }

    @Test
    fun theCreativeFeaturePasscodeIsRefused_andNothingIsAllowed() = runBlocking {
        val access = CreativeFeatureAccess(client, sessions, tokens)
        access.foreground(true)
        // Even after a refresh in the foreground, the editor stays locked.
        access.refresh()
        assertFalse(access.allows(CreativeFeature.EDITOR))
        var error = ""
        var finished = false
        // A wrong passcode sends the incorrect-passcode text to the error callback and still calls
        // the finish callback.
        access.unlock("any-passcode", { error = it }, { finished = true })
        assertEquals("功能密码不正确", error)
        assertTrue(finished)
        assertFalse(access.allows(CreativeFeature.PLAYER))
        // A request for the advanced protocol with a passcode is refused by the backend with
        // passcode_rejected.
        assertEquals("passcode_rejected", errorCode(com.belnefen.lightcontrol.data.protocol.ProtocolSyncRepository(client).acquireAdvanced("x")))
    }

    @Test
    fun anEditedProfileReachesTheSessionThroughTheMineTabRefresh() = runBlocking {
        val edited = data(accounts.updateProfile("小夭", "今晚看演出", "", "purple", "#7A5AF8", token))
        assertEquals("小夭", edited.getString("nickname"))
        // A blank nickname is refused with invalid_nickname.
        assertEquals("invalid_nickname", errorCode(accounts.updateProfile(" ", "", "", "", "", token)))

        val session = mutableStateOf(sessions.snapshot())
        val profile = mutableStateOf<ProfileRemoteSnapshot?>(null)
        val member = mutableStateOf(VipMemberRemoteStatus())
        val mineStatus = mutableStateOf("未检查")
        // Called with the main screen and tab index 2, the refresh writes the fetched profile,
        // display name, member level and counts into the states passed in.
        refreshMineStatsIfNeeded(
            mutableStateOf(AppScreen.Main), mutableIntStateOf(2), session, mineStatus, mutableStateOf("未检查"), auth,
            GrowthStore(context), mutableStateOf(PointsRemoteStatus()), profile, mutableStateOf(""), member,
            mutableStateOf(""), accounts, Handler(Looper.getMainLooper()),
        )
        assertEquals("今晚看演出", profile.value!!.signature)
        assertEquals("小夭", session.value.displayName)
        // The new display name is also written to the stored session, not only to the in-memory
        // state.
        assertEquals("小夭", sessions.snapshot().displayName)
        assertEquals("LV.1 初光成长", member.value.levelLabel)
        // The status line counts devices, addresses and saved items, all of which are zero here.
        assertEquals("设备 0 · 地址 0 · 收藏 0", mineStatus.value)
    }

    @Test
    fun notificationsAreMarkedRead_andSavedContentIsKeptPerAccount() {
        val welcome = data(accounts.notifications(token)).getJSONArray("items").getJSONObject(0)
        assertTrue(welcome.getBoolean("unread"))
        // Marking a notification read succeeds, and the same notification then reads back with
        // unread set to false; an unknown id gives notification_not_found.
        assertTrue(accounts.markNotificationRead(welcome.getString("id"), token) is ApiResult.Success)
        assertFalse(data(accounts.notifications(token)).getJSONArray("items").getJSONObject(0).getBoolean("unread"))
        assertEquals("notification_not_found", errorCode(accounts.markNotificationRead("missing", token)))

        val content = ContentRepository(client)
        content.createSavedContent(JSONObject().put("type", "lightEffect").put("title", "呼吸").toString())
        val kept = data(content.createSavedContent(JSONObject().put("type", "tutorial").put("title", "拆装").toString())).getString("id")
        // Clearing light effects removes only the lightEffect item, so the tutorial remains as the
        // single item.
        assertTrue(content.clearSavedLightEffects() is ApiResult.Success)
        val items = data(content.savedContent()).getJSONArray("items")
        assertEquals(kept, items.getJSONObject(0).getString("id"))
        assertEquals(1, items.length())
        // Deletion takes a JSON body that names the id.
        content.deleteSavedContent(JSONObject().put("id", kept).toString())
        assertEquals(0, data(content.savedContent()).getJSONArray("items").length())
    }
}
