/*
 * Checks AppUpdateController's phase and visibility rules with a Source whose check and download
 * calls each park on a CompletableDeferred the test completes, so the test picks when, and with
 * what, every request answers. The controller launches its jobs in the runTest scope, so
 * advanceUntilIdle lets them reach the source before a result is released and settle after it.
 * Verification always succeeds, leaving only check timing, dismissal and manual versus automatic
 * checks under test.
 */
package com.belnefen.lightcontrol.updates

import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The controller's rules, over a source whose answers the test releases. It runs in Robolectric's
 * sandbox like the other tests, so that no Android class is first loaded outside it.
 */
@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalCoroutinesApi::class)
class AppUpdateControllerTest {
    /**
     * Only identity matters here: tests compare the controller's stored release with this value.
     */
    private val release = AppRelease(
        "com.belnefen.lightcontrol", 2, "2.0.0", 26,
        "https://api.updates.example/app-updates/parity/releases/parity-2.apk", 10, "0".repeat(64), "", emptyList(),
    )

    private class Source : AppUpdateSource {
        val checks = mutableListOf<CompletableDeferred<AppRelease?>>()
        val downloads = mutableListOf<CompletableDeferred<File>>()
        // Each call appends its deferred before awaiting, so checks.size counts the requests made
        // and last() is the newest.
        override suspend fun check() = CompletableDeferred<AppRelease?>().also { checks += it }.await()
        override suspend fun download(release: AppRelease, onProgress: (Long) -> Unit) =
            CompletableDeferred<File>().also { downloads += it }.await()
        override suspend fun verify(file: File, release: AppRelease) = Unit
    }

    /**
     * Using the TestScope itself as the controller's scope keeps every job on the virtual
     * scheduler that advanceUntilIdle drives.
     */
    private fun TestScope.controller(source: Source) = AppUpdateController(source, this)

    @Test
    fun automaticCheckRunsOncePerController() = runTest {
        val source = Source()
        val controller = controller(source)
        controller.check(manual = false)
        advanceUntilIdle()
        source.checks.single().complete(release)
        advanceUntilIdle()
        assertEquals(UpdatePhase.Available, controller.state.value.phase)
        assertTrue(controller.state.value.visible)
        controller.dismiss()
        // Once the first automatic check has finished, another automatic one makes no request.
        controller.check(manual = false)
        advanceUntilIdle()
        assertEquals(1, source.checks.size)
        // A manual check still asks again.
        controller.check(manual = true)
        advanceUntilIdle()
        assertEquals(2, source.checks.size)
        // Answering the manual check lets its job finish, so nothing is left suspended in the test
        // scope when runTest ends.
        source.checks.last().complete(null)
    }

    @Test
    fun dismissalDropsLateResultsAndKeepsTheOffer() = runTest {
        val source = Source()
        val controller = controller(source)
        controller.check(manual = false)
        advanceUntilIdle()
        // Dismissed while the check is still waiting on the source.
        controller.dismiss()
        source.checks.single().complete(release)
        advanceUntilIdle()
        // The check dismissed while running shows nothing when its answer comes.
        assertEquals(AppUpdateState(), controller.state.value)

        controller.check(manual = true)
        advanceUntilIdle()
        source.checks.last().complete(release)
        advanceUntilIdle()
        // Confirming the available offer starts a download, which waits on a new deferred in
        // downloads.
        controller.confirmAvailableAction()
        advanceUntilIdle()
        assertEquals(UpdatePhase.Downloading, controller.state.value.phase)
        controller.dismiss()
        source.downloads.single().complete(File("late.apk"))
        advanceUntilIdle()
        // A dismissed download goes back to the hidden offer, and its late file is not taken.
        val state = controller.state.value
        assertEquals(UpdatePhase.Available, state.phase)
        assertEquals(release, state.release)
        assertNull(state.file)
        assertFalse(state.visible)
    }

    @Test
    fun manualCheckDuringAnAutomaticOneShowsItsResult() = runTest {
        val source = Source()
        val controller = controller(source)
        controller.check(manual = false)
        advanceUntilIdle()
        assertFalse(controller.state.value.visible)
        // No advance between the calls: the manual request only joins the running automatic check,
        // yet makes the state visible at once.
        controller.check(manual = true)
        assertTrue(controller.state.value.visible)
        source.checks.single().complete(null)
        advanceUntilIdle()
        // One request answers both; the "up to date" answer is shown because it was asked for.
        assertEquals(1, source.checks.size)
        assertEquals(UpdatePhase.Latest, controller.state.value.phase)
        assertTrue(controller.state.value.visible)
        controller.acknowledgeLatest()
        assertFalse(controller.state.value.visible)
    }
}
