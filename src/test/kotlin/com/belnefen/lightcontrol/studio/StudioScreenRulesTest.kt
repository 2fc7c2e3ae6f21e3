/*
 * Drives the studio screen's top-level functions against one shared set of Compose state holders,
 * passed as the screen would pass them. The transport, store, revision, history and the mutable
 * states are fields, so every call in a test sees the same program, selection and undo stack. The
 * scope uses Dispatchers.Unconfined, so a coroutine runs on the calling thread until its first
 * suspension. Work that moves off that thread is awaited by polling every 20 ms up to a 5 s
 * deadline.
 */
package com.belnefen.lightcontrol.studio

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The studio screen's rules: leaving in steps, the player queue's order modes, edits and their undo steps. */
@RunWith(RobolectricTestRunner::class)
class StudioScreenRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val store = StudioStore(File(context.filesDir, "LightStudio"))
    /**
     * Unconfined keeps each launched step on the test thread until it first suspends.
     */
    private val scope = CoroutineScope(Dispatchers.Unconfined)
    /**
     * Both boolean callbacks return false, and the remaining callbacks do nothing.
     */
    private val transport = StudioTransport(context, store, { false }, { false }, {}, {}, scope) {}
    /**
     * The screen is shown as idle, with the library already loaded.
     */
    private val workState = StudioWorkState().apply { preparing = false; libraryLoaded = true }
    private val revision = StudioEditRevision()
    private val history = StudioHistory()
    private val historyVersion = mutableIntStateOf(0)
    private val selected = mutableStateOf("")
    private val showLibrary = mutableStateOf(false)
    private val focused = mutableStateOf<String?>(null)
    private val retry = mutableIntStateOf(0)
    private val active = mutableStateOf<String?>(null)
    private val message = mutableStateOf("")

    /**
     * A 6 s program with a given name and one 2 s clip. It is saved so the store can load it again
     * later.
     */
    private fun program(title: String) = StudioProgram.create(6_000).changed { it.put("name", title) }
        .withClips(listOf(StudioClip(startMs = 0, durationMs = 2_000, color = StudioColor.purple)))
        .also(store::save)

    /**
     * Runs the 12-argument open with the test's shared state, wrapped in runBlocking so tests can
     * call it directly.
     */
    private fun open(p: StudioProgram) = runBlocking {
        open(revision, transport, store, workState, history, historyVersion, selected, showLibrary, focused, retry, active, p)
    }

    @Test
    fun leavingStepsOutOfFineEditingThenTheProgramThenTheStudio() {
        val p = program("晚风")
        open(p)
        val fine = mutableStateOf(true)
        var left = 0
        // The leave object starts with fine editing on; its first boolean flag is true and the
        // second is false.
        val leave = StudioScreenLeave(workState, transport, { left++ }, scope, store, true, false, {}, fine, revision, active, message)
        // The first back press only ends fine editing, and the program stays open.
        leave()
        assertFalse(fine.value)
        assertEquals(p.id, transport.program?.id)
        // The second closes the program and clears the active id, but the studio is not yet left.
        leave()
        assertNull(transport.program)
        assertNull(active.value)
        assertEquals(0, left)
        // The third leaves the studio, but only after the drafts are written, so the counter is
        // polled.
        leave()
        // The studio is left once the drafts are written.
        val deadline = System.currentTimeMillis() + 5_000
        while (left == 0 && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(1, left)
        // From the player's editor, back returns to the player with the program kept.
        open(p)
        var editor = true
        // With the second flag true, a single leave reports false to the editor callback and keeps
        // the program open.
        StudioScreenLeave(workState, transport, { left++ }, scope, store, true, true, { editor = it }, fine, revision, active, message)()
        assertFalse(editor)
        assertEquals(p.id, transport.program?.id)
    }

    /** Opening runs on the IO pool, so the queue's moves are awaited. */
    private fun awaitOpen(p: StudioProgram) {
        // Waits until the expected program's id is open, then confirms the title as well.
        val deadline = System.currentTimeMillis() + 5_000
        while (transport.program?.id != p.id && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(p.title, transport.program?.title)
    }

    @Test
    fun theQueueReplaysMovesOnOrStopsAtItsEndByMode() {
        val queue = listOf(program("一"), program("二"), program("三"))
        val mode = mutableIntStateOf(0)
        // Invoking the advance object installs the end-of-program behaviour that the following
        // onEnd calls rely on.
        StudioScreenQueueAdvance(transport, false, queue, mode, revision, store, workState, history, historyVersion,
            selected, showLibrary, focused, retry, active, scope, message)()
        open(queue[1])
        // The end of the second program in mode 0 opens the third.
        transport.onEnd()
        awaitOpen(queue[2])
        // The last program ends the queue in the default mode; mode 2 goes round to the first.
        transport.onEnd()
        // The end of the last program in mode 0 keeps it open.
        assertEquals(queue[2].id, transport.program?.id)
        mode.intValue = 2
        transport.onEnd()
        awaitOpen(queue[0])
        // Stepping back from the first goes to the last.
        studioScreenNext(queue, transport, revision, store, workState, history, historyVersion, selected, showLibrary,
            focused, retry, active, scope, message, -1, false)
        // A step of -1 from index 0 wraps around to index 2.
        awaitOpen(queue[2])
    }

    @Test
    fun anEditIsOneUndoStepAndAnUnchangedEditNone() {
        val p = program("晚风")
        open(p)
        val clip = p.clips.single()
        // An edit that returns the same program records no undo step.
        applyEdit(transport, revision, null, history, focused, historyVersion, selected) { it }
        assertFalse(history.canUndo)
        selected.value = clip.id
        // With the clip selected, removing all clips must also clear the selection to "".
        applyEdit(transport, revision, null, history, focused, historyVersion, selected) { it.withClips(emptyList()) }
        assertTrue(transport.program!!.clips.isEmpty())
        // The selected clip went with the edit.
        assertEquals("", selected.value)
        // false undoes the removal and brings back the same clip id; true then redoes it.
        moveInHistory(transport, revision, history, historyVersion, selected, false)
        assertEquals(listOf(clip.id), transport.program!!.clips.map { it.id })
        moveInHistory(transport, revision, history, historyVersion, selected, true)
        assertTrue(transport.program!!.clips.isEmpty())
        // Inside a repeat group's scope, an edit reaching outside it is refused and leaves no step.
        assertThrows(IllegalArgumentException::class.java) {
            // The scope covers 3_000–6_000, but the restored clip sits at 0–2_000, so the edit
            // throws and the program stays empty.
            applyEdit(transport, revision, StudioRange(3_000, 6_000), history, focused, historyVersion, selected) { it.withClips(p.clips) }
        }
        assertTrue(transport.program!!.clips.isEmpty())
    }
}
