/*
 * Drives MainActivity through Compose semantics to change a signed-in user's nickname and
 * nameplate colour. It then reads the saved values straight from the Backend's account record.
 * Sign-in runs before launch, so the account is already in the app's session stores when the
 * activity starts. Each step waits up to ten seconds for its target text, because screens load
 * asynchronously. In down the scenario is closed before the Backend stops.
 */
package com.belnefen.lightcontrol

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belnefen.lightcontrol.auth.SharedPreferencesAuthSessionStore
import com.belnefen.lightcontrol.stubs.Backend
import com.belnefen.lightcontrol.stubs.accounts
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The profile editing job as MainActivity joins it, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w390dp-h844dp-xxhdpi")
class ProfileJobsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val backend = Backend()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Nullable because the launch happens inside the test; down closes it only if the test got
     * that far.
     */
    private var opened: ActivityScenario<MainActivity>? = null

    @Before fun up() { backend.start() }
    @After fun down() { opened?.close(); backend.stop() }

    @Test
    fun aNewNicknameAndACustomNameplateColourAreSavedToTheAccount() {
        val sessions = SharedPreferencesAuthSessionStore(context)
        // signIn returns the user id, and getValue throws if the Backend has no such user; holding
        // the record lets the last asserts read what the save wrote.
        val user = backend.accounts.users.getValue(backend.signIn(context, "13600136002"))
        opened = ActivityScenario.launch(Intent(context, MainActivity::class.java))
        // The Profile tab's account card opens the profile.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("我的")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText("我的")).performClick()
        // The account card shows the session's display name, or "夭光用户" when the session has none,
        // so the test looks for whichever one is shown.
        val name = sessions.snapshot().displayName ?: "夭光用户"
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(name)).fetchSemanticsNodes().isNotEmpty() }
        // The first match is taken because the name may appear on more than one node.
        rule.onAllNodes(hasText(name))[0].performClick()

        rule.waitUntil(10_000) { rule.onAllNodes(hasText("保存资料")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText("昵称") and hasSetTextAction()).performTextReplacement("星光")
        // The panel's picker sheet takes a typed colour as the draft, and the panel's button makes it the nameplate.
        rule.onNode(hasContentDescription("打开自定义颜色选择器")).performScrollTo().performClick()
        // The picker's hex field is found by its starting value together with its text-input
        // action, so a label with the same text is not matched.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("#8B5CF6") and hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText("#8B5CF6") and hasSetTextAction()).performTextReplacement("#E53935")
        rule.onNode(hasText("使用此颜色")).performClick()
        // Each button is scrolled to first, since it may sit below the fixed 390x844 dp screen set
        // in @Config.
        rule.onNode(hasText("使用这个颜色作为个人名牌")).performScrollTo().performClick()
        rule.onNode(hasText("保存资料")).performScrollTo().performClick()

        // The saved message marks the end of the save round trip. After it the user record must
        // hold the new name, the "custom" nameplate choice and the typed hex.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("资料已保存")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("星光", user.username)
        assertEquals("custom", user.profile.getString("nameplateColor"))
        assertEquals("#E53935", user.profile.getString("customNameplateColorHex"))
    }
}
