/*
 * Drives the address book through the real navigation path and checks both the screen and the
 * address list that Backend holds for the signed-in user. startOnAddresses launches the app
 * without the debuggable flag and taps through to the address screen; fill and typeInto work the
 * form by its field labels. The first test adds two addresses, moves the default, edits one and
 * deletes one, comparing a receiver|detail|isDefault view of the backend list after each step. The
 * second checks that an incomplete form is refused in the app, with no request sent.
 */
package com.belnefen.lightcontrol

import android.content.Context
import android.content.pm.ApplicationInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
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

/** The address book's jobs from Settings, as MainActivity joins them, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w390dp-h844dp-xxhdpi")
class AddressJobsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val backend = Backend()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val sessions = SharedPreferencesAuthSessionStore(context)
    private val phone = "13600136002"
    private val opened = mutableListOf<ActivityScenario<MainActivity>>()

    @Before fun up() { backend.start() }
    @After fun down() { opened.forEach { it.close() }; backend.stop() }

    /** MainActivity as a user starts it, on the address screen from 我的 → 设置. */
    private fun startOnAddresses() {
        // Clears the debuggable flag, so the launch opens the normal start screen instead of a
        // review screen.
        context.applicationInfo.flags = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        opened += ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("我的").performClick()
        rule.onNodeWithText("设置").performScrollTo().performClick()
        rule.onNodeWithText("收货地址").performClick()
    }

    private fun shows(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(10_000) { condition() }

    /**
     * Finds the editable node whose text includes the label, scrolls to it and replaces its whole
     * content.
     */
    private fun typeInto(label: String, text: String) =
        rule.onNode(hasText(label) and hasSetTextAction()).performScrollTo().performTextReplacement(text)

    /**
     * Every address uses the same phone number; only receiver, region and detail vary.
     */
    private fun fill(receiver: String, region: String, detail: String) {
        typeInto("收货人", receiver)
        typeInto("手机号", "13800138000")
        typeInto("所在地区", region)
        typeInto("详细地址", detail)
        rule.onNodeWithText("保存地址").performScrollTo().performClick()
    }

    /**
     * Several rows show the same button, so the first match is taken, which is the first address
     * listed.
     */
    private fun click(text: String) = rule.onAllNodes(hasText(text)).onFirst().performScrollTo().performClick()

    @Test
    fun addressesAreAddedTheDefaultMovedOneEditedAndOneDeleted() {
        // This is Backend's live list for the user, so state() shows what the server currently
        // holds.
        val addresses = backend.accounts.users.getValue(backend.signIn(context, phone)).addresses
        fun state() = addresses.map { it.getString("receiver") + "|" + it.getString("detail") + "|" + it.getBoolean("isDefault") }
        startOnAddresses()
        waitFor { shows("暂无收货地址") }
        click("新增地址")
        fill("张三", "上海市", "人民路 1 号")
        waitFor { shows("已读取 1 个地址") }
        click("新增地址")
        fill("李四", "北京市", "长安街 2 号")
        waitFor { shows("已读取 2 个地址") }
        // The first address added becomes the default; the second does not.
        assertEquals(listOf("张三|人民路 1 号|true", "李四|长安街 2 号|false"), state())

        // The first set-default button moves the default to the second address, as the server list
        // then shows.
        click("设为默认")
        waitFor { state() == listOf("张三|人民路 1 号|false", "李四|长安街 2 号|true") }
        waitFor { shows("李四 13800138000 · 默认") }

        // Edits the first address in the list; only its detail changes.
        click("编辑")
        typeInto("详细地址", "人民路 9 号")
        rule.onNodeWithText("保存地址").performScrollTo().performClick()
        // Back on the list, read again (the form itself shows the typed detail).
        waitFor { shows("上海市人民路 9 号") && shows("已读取 2 个地址") }
        assertEquals(listOf("张三|人民路 9 号|false", "李四|长安街 2 号|true"), state())

        // Deleting asks for confirmation before the request goes out.
        click("删除")
        rule.onNodeWithText("确认删除").performClick()
        waitFor { shows("已读取 1 个地址") }
        // The remaining address keeps its default flag.
        assertEquals(listOf("李四|长安街 2 号|true"), state())
    }

    @Test
    fun anIncompleteAddressIsRefusedBeforeItIsSent() {
        val addresses = backend.accounts.users.getValue(backend.signIn(context, phone)).addresses
        startOnAddresses()
        waitFor { shows("暂无收货地址") }
        click("新增地址")
        typeInto("收货人", "张三")
        typeInto("详细地址", "人民路 1 号")
        rule.onNodeWithText("保存地址").performScrollTo().performClick()
        // The app reports the missing fields itself.
        waitFor { shows("请完整填写收货人、手机号、地区和详细地址") }
        assertEquals(0, addresses.size)
        // No POST to the addresses endpoint was received, so the check happened before sending.
        assertEquals(false, backend.received.any { it.method == "POST" && it.path?.endsWith("/addresses") == true })
    }
}
