/*
 * Runs the app update flow end to end inside MainActivity under Compose. UpdateDevice prepares the
 * Backend and the installed package first, and the ArchiveSigners shadow reads APK signers for the
 * package manager. Tests drive the dialog by its visible texts and read the controller's state for
 * what the screen doesn't show. Switches on the Backend's updates change the published version or
 * spoil downloads mid-test, and assertions check where verified files land, the progress reported
 * and the intents handed to the system.
 */
package com.belnefen.lightcontrol.updates

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.belnefen.lightcontrol.MainActivity
import com.belnefen.lightcontrol.stubs.updates
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The update jobs as MainActivity runs them, against the update server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ArchiveSigners::class])
class AppUpdateJobsTest {
    /**
     * Order 0 makes the device ready before the compose rule, at order 1, launches MainActivity,
     * whose startup check must see the published release and the installed version.
     */
    @get:Rule(order = 0)
    val device = UpdateDevice()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * AppUpdates.get returns the controller MainActivity uses, so test calls and the screen share
     * one state.
     */
    private val controller get() = AppUpdates.get(rule.activity).controller

    private fun waitForText(text: String) {
        // Polls the semantics tree for up to 10 seconds until any node shows the text.
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun downloadUpdate() {
        waitForText("发现应用新版本")
        rule.onNodeWithText("下载并校验").performClick()
        waitForText("更新已下载")
    }

    @Test
    fun automaticCheckOnStartShowsTheAvailableUpdate() {
        waitForText("发现应用新版本")
        // The release's version name and size as the offer renders them.
        rule.onNodeWithText("2.0.0 · 1.2 MB").assertExists()
    }

    @Test
    @InstalledVersion(2)
    fun manualCheckSaysUpToDate() {
        rule.waitUntil(10_000) { controller.state.value.phase == UpdatePhase.Latest && !controller.state.value.visible }
        controller.check(manual = true)
        waitForText("已是最新版本")
        rule.onNodeWithText("完成").performClick()
        rule.waitForIdle()
        rule.onAllNodesWithText("已是最新版本").assertCountEquals(0)
    }

    @Test
    @InstalledVersion(2)
    @Config(qualifiers = "w390dp-h844dp-xxhdpi")
    fun theManualCheckFromSettingsShowsANewRelease() {
        rule.waitUntil(10_000) { controller.state.value.phase == UpdatePhase.Latest }
        // Publishing 3 only after the startup check found 2 current means only the manual check
        // from settings can find it.
        device.backend.updates.versionCode = 3
        rule.onNodeWithText("我的").performClick()
        rule.onNodeWithText("设置").performScrollTo().performClick()
        rule.onNodeWithText("应用更新", substring = true).performScrollTo().performClick()
        waitForText("发现应用新版本")
    }

    @Test
    fun downloadWritesTheFileWithProgress() {
        val progress = mutableListOf<Long>()
        // Main.immediate collects each state as it is set, so no Downloading step is skipped.
        val watcher = CoroutineScope(Dispatchers.Main.immediate)
        watcher.launch { controller.state.collect { if (it.phase == UpdatePhase.Downloading) progress += it.downloaded } }
        downloadUpdate()
        watcher.cancel()
        val state = controller.state.value
        val file = state.file!!
        // Only verified packages are kept, in cacheDir/AppUpdates/verified.
        assertEquals(File(rule.activity.cacheDir, "AppUpdates/verified"), file.parentFile)
        assertEquals(state.release!!.sha256, sha256(file.readBytes()))
        // Progress every 512 KiB: twice on the way, before the end.
        assertEquals(2, progress.filter { it in 1 until file.length() }.distinct().size)
    }

    @Test
    fun installHandsTheFileToTheSystemInstaller() {
        downloadUpdate()
        val activity = shadowOf(rule.activity)
        // Without the install permission, the system page for it opens first.
        rule.onNodeWithText("安装更新").performClick()
        rule.waitForIdle()
        // nextStartedActivityForResult takes the intent off the recorded queue, so the next read
        // sees only later starts.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, activity.nextStartedActivityForResult.intent.action)
        // Granting the install permission lets the second tap reach the installer.
        shadowOf(rule.activity.packageManager).setCanRequestPackageInstalls(true)
        rule.onNodeWithText("安装更新").performClick()
        // The installer starts from a coroutine once the package's check (off the main thread) is
        // done; this condition reads no semantics, so the wait lets the app idle at each step.
        rule.waitUntil(10_000) { rule.waitForIdle(); activity.peekNextStartedActivityForResult() != null }
        val intent = activity.nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        val file = controller.state.value.file!!
        // The installer gets a content URI naming the verified file, not its path, together with a
        // read grant.
        assertEquals("content://com.belnefen.lightcontrol.appupdates/app_updates/${file.name}", intent.data.toString())
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun brokenDownloadAndBadChecksumShowTheirErrors() {
        waitForText("发现应用新版本")
        // A corrupted body fails verification.
        device.backend.updates.corruptDownloads = true
        rule.onNodeWithText("下载并校验").performClick()
        waitForText("更新包不完整或校验失败，请重新下载")
        device.backend.updates.corruptDownloads = false
        // A dropped download fails while reading instead, and must leave no file among the
        // verified ones.
        device.backend.updates.dropDownloads = true
        rule.onNodeWithText("重试").performClick()
        waitForText("读取更新内容失败，请检查网络和可用空间后重试。")
        assertTrue(File(rule.activity.cacheDir, "AppUpdates/verified").listFiles().orEmpty().isEmpty())
        device.backend.updates.dropDownloads = false
        // With both switches off, the retry completes.
        rule.onNodeWithText("重试").performClick()
        waitForText("更新已下载")
    }

    @Test
    fun unsignedPackageIsRefused() {
        waitForText("发现应用新版本")
        // The release is published again, unsigned; a manual check fetches it.
        device.backend.updates.unsigned = true
        controller.check(manual = true)
        // Waits until the manual check has stored the republished offer before downloading it.
        rule.waitUntil(10_000) { controller.state.value.phase == UpdatePhase.Available }
        rule.onNodeWithText("下载并校验").performClick()
        waitForText("无法读取安装包，请重新下载")
        // The refused package isn't kept among the verified files.
        assertTrue(File(rule.activity.cacheDir, "AppUpdates/verified").listFiles().orEmpty().isEmpty())
    }

    /**
     * Lowercase hex with two digits per byte, the form of the release's sha256.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}

