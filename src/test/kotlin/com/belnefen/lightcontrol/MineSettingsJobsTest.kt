package com.belnefen.lightcontrol

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.auth.SharedPreferencesAuthSessionStore
import com.belnefen.lightcontrol.auth.SharedPreferencesAuthTokenStore
import com.belnefen.lightcontrol.network.BelnefenApiClient
import com.belnefen.lightcontrol.stubs.Backend
import com.belnefen.lightcontrol.stubs.accounts
import com.belnefen.lightcontrol.ui.screens.settings.ThemeTones
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The mine and settings jobs as MainActivity joins them, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w390dp-h844dp-xxhdpi")
class MineSettingsJobsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val backend = Backend()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val sessions = SharedPreferencesAuthSessionStore(context)
    private val phone = "13600136001"
    private val opened = mutableListOf<ActivityScenario<MainActivity>>()

    @Before fun up() { backend.start() }
    @After fun down() { opened.forEach { it.close() }; backend.stop() }

    private fun open(screen: AppScreen) {
        context.applicationInfo.flags = context.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        opened += ActivityScenario.launch(Intent(context, MainActivity::class.java).putExtra("review_screen", screen.name))
    }

    private fun signIn(): String {
        val tokens = SharedPreferencesAuthTokenStore(context)
        val auth = DefaultAuthRepository(BelnefenApiClient(tokens), tokens, sessions)
        auth.sendCode(phone, "d1")
        auth.loginWithCode(phone, backend.accounts.codes.getValue(phone).first, "d1")
        return sessions.snapshot().userId!!
    }

    private fun shows(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(10_000) { condition() }

    @Test
    fun aTypedThemeColourBecomesTheAppsThemeAndIsKept() {
        open(AppScreen.ThemeColors)
        rule.onAllNodes(hasText("#8B5CF6")).onFirst().performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("#E53935")
        // The header row shows the root's tones, so it turns only when the app's theme state takes the colour.
        waitFor { rule.onAllNodes(hasText("#E53935")).fetchSemanticsNodes().size == 2 }
        assertEquals(Color(0xFFE53935), ThemeTones.load(context).primary)
    }

    @Test
    fun theDailyCheckInIsRecordedByTheAccountService() {
        val userId = signIn()
        open(AppScreen.Checkin)
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("立即签到", substring = true))
        waitFor { shows("立即签到") }
        rule.onNode(hasText("立即签到", substring = true)).performClick()
        waitFor { backend.received.any { it.method == "POST" && it.path?.endsWith("/me/check-in") == true } }
        waitFor { shows("已签到") }
        assertEquals(1, backend.accounts.users.getValue(userId).points)
    }

    @Test
    fun theMemberScreenShowsTheAccountsLevel() {
        val userId = signIn()
        backend.accounts.users.getValue(userId).growth = 200
        open(AppScreen.VipBenefits)
        waitFor { shows("成长值 200") }
        assertEquals(true, shows("星点成长"))
    }
}
