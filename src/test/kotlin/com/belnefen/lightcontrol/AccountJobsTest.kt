/*
 * Drives MainActivity through the account flows against Backend and checks the results both on
 * screen and in the app's own stores: login by code and by password, failure messages, the points
 * read on the check-in screen, sign-out on an expired token, and the protocol catalog sync. Each
 * test starts Backend in up, launches the activity at a chosen screen through open, and waits on
 * conditions with a 10 s limit. down closes every launched activity before stopping Backend.
 */
package com.belnefen.lightcontrol

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belnefen.lightcontrol.auth.SharedPreferencesAuthSessionStore
import com.belnefen.lightcontrol.auth.SharedPreferencesAuthTokenStore
import com.belnefen.lightcontrol.data.account.GrowthStore
import com.belnefen.lightcontrol.stubs.Backend
import com.belnefen.lightcontrol.protocol.LightProtocolCatalogStore
import com.belnefen.lightcontrol.stubs.accounts
import com.belnefen.lightcontrol.stubs.protocolCatalog
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The account jobs as MainActivity joins them, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w390dp-h844dp-xxhdpi")
class AccountJobsTest {
    /**
     * The rule owns no activity; each test launches its own through ActivityScenario.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val backend = Backend()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val sessions = SharedPreferencesAuthSessionStore(context)
    private val phone = "13600136000"

    @Before fun up() { backend.start() }
    /**
     * Every scenario opened in a test is kept here so that down can close it.
     */
    private val opened = mutableListOf<ActivityScenario<MainActivity>>()
    @After fun down() { opened.forEach { it.close() }; backend.stop() }

    /** Starts the app on one screen, as a review start of a debuggable build does. */
    private fun open(screen: AppScreen): ActivityScenario<MainActivity> {
        // Marks the app debuggable before the launch, so that the review_screen extra is honoured.
        context.applicationInfo.flags = context.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        return ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java).putExtra("review_screen", screen.name))
            .also { opened += it }
    }

    /**
     * The login fields are found by content description, with the field label after a fixed
     * prefix.
     */
    private fun field(label: String) = rule.onNode(hasContentDescription("登录输入框 $label"))

    /**
     * waitUntil fails the test if the condition is still false after 10 s.
     */
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(10_000) { condition() }

    @Test
    fun loginWithPhoneCode() {
        open(AppScreen.Login)
        field("手机号").performTextInput(phone)
        rule.onNodeWithText("发送验证码").performClick()
        waitFor { rule.onAllNodes(hasText("验证码已发送")).fetchSemanticsNodes().isNotEmpty() }
        // Types the code that Backend recorded for this phone (the first part of its stored pair).
        field("短信验证码").performTextInput(backend.accounts.codes.getValue(phone).first)
        rule.onNodeWithText("登录").performClick()
        waitFor { sessions.snapshot().isLoggedIn }
        // Only the first three and last four digits stay visible.
        assertEquals("136****6000", sessions.snapshot().phoneMasked)
        // The login screen has left once its phone field is gone.
        waitFor { rule.onAllNodes(hasContentDescription("登录输入框 手机号")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aWrongPasswordAndANetworkFailureAreShownOnTheLoginScreen() {
        open(AppScreen.Login)
        rule.onNodeWithText("密码登录").performClick()
        field("手机号").performTextInput(phone)
        field("登录密码").performTextInput("wrong-password")
        rule.onNodeWithText("登录").performClick()
        waitFor { rule.onAllNodes(hasText("手机号或密码错误")).fetchSemanticsNodes().isNotEmpty() }

        // Switching back to code login must not carry the typed password into the code field.
        rule.onNodeWithText("验证码登录").performClick()
        // The code field shows its text, so the typed password doesn't stay in it.
        assertTrue(rule.onAllNodes(hasText("wrong-password")).fetchSemanticsNodes().isEmpty())
        // With the server down, the next request fails at the network level.
        backend.server.shutdown()
        rule.onNodeWithText("发送验证码").performClick()
        waitFor { rule.onAllNodes(hasText("网络连接失败")).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(!sessions.snapshot().isLoggedIn)
    }

    @Test
    fun theCheckInScreenReadsTheAccountsPoints() {
        // Signs the phone in on Backend and stores the session on this context before the app
        // starts.
        val userId = backend.signIn(context, phone)
        backend.accounts.users.getValue(userId).points = 12

        open(AppScreen.Checkin)
        // The screen must have asked for the points, and GrowthStore for that user must hold the
        // value the server set.
        waitFor { backend.received.any { it.path?.endsWith("/me/points") == true } }
        waitFor { GrowthStore(context).apply { open(userId) }.state.value.points == 12 }
    }

    @Test
    fun anExpiredTokenSignsTheAppOut() {
        backend.signIn(context, phone)
        // A lifetime of 0 makes the stored token expired already when the app first uses it.
        backend.accounts.sessionLifetimeMillis = 0
        open(AppScreen.Checkin)
        waitFor { !sessions.snapshot().isLoggedIn }
        assertEquals(null, SharedPreferencesAuthTokenStore(context).currentToken())
    }

    @Test
    fun aSignedInStartSyncsTheProtocolCatalog() {
        // One catalog entry is published; the app's store must end up with exactly that one
        // effect.
        backend.protocolCatalog.publish(JSONObject().put("id", "effect-02").put("protocolKeys", JSONArray().put("ltfa86")).put("effectId", 2))
        backend.signIn(context, phone)
        open(AppScreen.Main)
        waitFor { LightProtocolCatalogStore(context).load()?.effects?.singleOrNull()?.id == "effect-02" }
    }

    /**
     * Matches on substrings, so messages with surrounding text still count.
     */
    private fun hasText(text: String) = androidx.compose.ui.test.hasText(text, substring = true)
}
