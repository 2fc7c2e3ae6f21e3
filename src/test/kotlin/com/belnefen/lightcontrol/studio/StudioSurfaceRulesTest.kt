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
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under the studio's surfaces: clip drags, edits from the clip menus, the library's queue, calibration input. */
@RunWith(RobolectricTestRunner::class)
class StudioSurfaceRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val store = StudioStore(File(context.filesDir, "LightStudio").apply { mkdirs() })

    private fun clip(start: Int, length: Int) = StudioClip(startMs = start, durationMs = length, color = StudioColor.purple)

    @Test
    fun clipDragsClampAndSnap() {
        val clip = clip(1_000, 2_000)
        // 0.1 px/ms: a 50 px move is 500 ms; the playhead at 1_540 lies within 8 px of the start's target.
        val move = StudioClipDragPreview(clip, 10_000, null, 0, 0.1, StudioSnapTargets(listOf(0, 10_000)))
        assertEquals(1_500, move.at(50.0, 9_000, true).startMs)
        assertEquals(1_540, move.at(50.0, 1_540, true).startMs)
        assertEquals(1_500, move.at(50.0, 1_540, false).startMs)
        // A move never leaves the program, nor the repeat group being edited.
        assertEquals(8_000, move.at(10_000.0, 0, false).startMs)
        val scoped = StudioClipDragPreview(clip, 10_000, StudioRange(500, 4_000), 0, 0.1, StudioSnapTargets(emptyList()))
        assertEquals(2_000, scoped.at(10_000.0, 0, false).startMs)
        // The left edge keeps at least 100 ms of the clip; the right edge stops at the program's end.
        val left = StudioClipDragPreview(clip, 10_000, null, -1, 0.1, StudioSnapTargets(emptyList()))
        assertEquals(100, left.at(5_000.0, 0, false).durationMs)
        val right = StudioClipDragPreview(clip, 10_000, null, 1, 0.1, StudioSnapTargets(emptyList()))
        assertEquals(10_000, right.at(100_000.0, 0, false).endMs)
    }

    @Test
    fun clipMenuEditsAreRecordedAndRefusedOutsideTheGroupBeingEdited() {
        val transport = StudioTransport(context, store, { false }, { true }, {}, {}, CoroutineScope(Dispatchers.Unconfined), {})
        val first = clip(0, 4_000)
        val program = StudioProgram.create(8_000).withClips(listOf(first, clip(4_000, 4_000)))
        transport.open(program)
        val workState = StudioWorkState().apply { preparing = false; libraryLoaded = true }
        val history = StudioHistory()
        val historyVersion = mutableIntStateOf(0)
        val message = mutableStateOf<String?>(null)
        val selected = mutableStateOf<String?>(first.id)
        val focused = mutableStateOf<String?>(null)
        fun edit(scope: StudioRange?, after: () -> Unit = {}, transform: (StudioProgram) -> StudioProgram) = editProgram(
            workState, transport, StudioEditRevision(), message, focused, scope, history, historyVersion, selected,
            CoroutineScope(Dispatchers.Unconfined), store, after, transform,
        )

        // Delete: the edit lands, can be undone, and the deleted clip is no longer selected.
        var applied = false
        edit(null, { applied = true }) { it.withClips(it.clips.filterNot { c -> c.id == first.id }) }
        assertTrue(applied)
        assertEquals(1, transport.program!!.clips.size)
        assertTrue(history.canUndo)
        assertEquals(1, historyVersion.intValue)
        assertNull(selected.value)

        // Inside a repeat group, an edit outside it is refused with the studio's message.
        val before = transport.program
        edit(StudioRange(4_000, 8_000)) { StudioEditing.place(it, clip(0, 1_000)) }
        assertSame(before, transport.program)
        assertEquals("正在编辑重复组，请先取消锁定后再编辑其他位置。", message.value)
        assertEquals(1, historyVersion.intValue)

        // The speed item steps the clip's period 1000 → 500 → 250 → 2000 → 1000.
        assertEquals(listOf(500, 250, 2_000, 1_000), generateSequence(1_000, ::nextStudioSpeed).drop(1).take(4).toList())
    }

    @Test
    fun aProgramMovedToTheTrashLeavesTheLibraryAndTheQueue() = runBlocking {
        val a = StudioProgram.create(1_000).also(store::save)
        val b = StudioProgram.create(1_000).also(store::save)
        val transport = StudioTransport(context, store, { false }, { true }, {}, {}, CoroutineScope(Dispatchers.Unconfined), {})
        transport.open(a)
        val workState = StudioWorkState().apply { preparing = false; libraryLoaded = true }
        val programs = mutableStateOf(listOf(a, b))
        val trash = mutableIntStateOf(0)
        val queue = mutableStateOf(listOf(b.id, a.id))
        val active = mutableStateOf<String?>(a.id)
        val message = mutableStateOf<String?>(null)
        // As the delete confirmation runs it: the open program is closed once it is in the trash.
        task(workState, transport, CoroutineScope(Dispatchers.Unconfined), store, message) {
            store.moveToTrash(a)
            clearProgram(StudioEditRevision(), transport, active)
            refresh(store, programs, trash, queue, message)
        }
        workState.operationJob?.join()
        assertNull(message.value)
        assertNull(transport.program)
        assertNull(active.value)
        assertEquals(listOf(b.id), queue.value)
        assertEquals(listOf(b.id), programs.value.map { it.id })
        assertEquals(1, trash.intValue)
        assertTrue(!workState.working)
        // A failing operation becomes the studio's message and leaves it idle.
        task(workState, transport, CoroutineScope(Dispatchers.Unconfined), store, message) { store.restore(File(store.trash, "missing.json")) }
        workState.operationJob?.join()
        assertTrue(message.value != null)
        assertTrue(!workState.working)
    }

    @Test
    fun calibrationInputAndStalePanelEdits() {
        assertEquals(2_500, "2,5".millisFromDecimalSeconds())
        assertEquals(-100, " -0.1 ".millisFromDecimalSeconds())
        assertNull("3601".millisFromDecimalSeconds())
        assertNull("abc".millisFromDecimalSeconds())
        val shown = StudioProgram.create(5_000)
        val shift = studioPanelTransform(shown) { it.changed { j -> j.put("lightAdvanceMs", 200) } }
        assertEquals(200, shift(shown).lightAdvanceMs)
        // A panel left open over another program cannot change that one.
        assertTrue(runCatching { shift(StudioProgram.create(5_000)) }.isFailure)
        // The import dialog's selection: at least the minimum, within the music.
        val music = StudioPreparedMusic(File("song.wav"), 60_000, "song")
        assertEquals(59_500 to 60_000, music.adjustStart(59_900, 60_000))
        assertEquals(0 to 500, music.adjustStart(0, 100))
    }
}
