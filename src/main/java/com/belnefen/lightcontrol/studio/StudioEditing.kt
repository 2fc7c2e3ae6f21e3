/*
 * Edits a studio program's clip timeline. It merges adjacent clips that play identically,
 * overwrites a time span with a placed clip, splits, moves and resizes clips, and shifts the
 * source origin. The program-level coalesced gathers times that must stay clip edges and hands
 * them to the list-level coalesced. That function only looks at the last merged clip, so it
 * expects clips sorted by start. Results come back through copy, withClips or changed.
 */
package com.belnefen.lightcontrol.studio

import java.util.UUID
import kotlin.math.max
import kotlin.math.min

object StudioEditing {
    fun coalesced(p: StudioProgram, scope: StudioRange?): List<StudioClip> {
        val boundaries = mutableSetOf<Int>()
        StudioRepeatGroups.groups(p).forEach { group ->
            boundaries += listOf(group.source.startMs, group.source.endMs)
            group.members.forEach { member ->
                boundaries += listOf(member.section.target.startMs, member.section.target.endMs)
            }
        }
        // Manually edited clips, when protected, and clips reaching outside the scope keep their
        // own edges, so nothing merges across them.
        p.clips
            .filter { (p.protectEditedClips && it.manuallyEdited == true) || (scope != null && (it.startMs < scope.startMs || it.endMs > scope.endMs)) }
            .forEach { boundaries += listOf(it.startMs, it.endMs) }
        return coalesced(p.clips, boundaries)
    }

    fun transitionLimit(p: StudioProgram, c: StudioClip): Int {
        // A missing clip (index -1) or the first clip (index 0) has no predecessor, so no
        // transition is allowed.
        val i = p.clips.indexOfFirst { it.id == c.id }.takeIf { it > 0 } ?: return 0
        val prev = p.clips[i - 1]
        // The predecessor must end exactly where this clip starts, and no locked repeat group may
        // cover the pair. For durations of 3000 and 8000, the limit is 3000; it never exceeds
        // 5000.
        return if (prev.endMs == c.startMs && c.effect != StudioEffect.pulse && StudioRepeatGroups.locked(p, StudioRange(prev.startMs, c.endMs)) == null) minOf(5_000, minOf(prev.durationMs, c.durationMs)) else 0
    }

    fun maximumOrigin(p: StudioProgram): Int = p.maximumOrigin

    fun setOrigin(p: StudioProgram, sourceMs: Int): StudioProgram {
        // With a shared timeline, only the origin is stored, and clips, curves and markers keep
        // their times.
        val origin = sourceMs.coerceIn(0, maximumOrigin(p)); if (p.json().optBoolean("sharedTimeline", false)) return p.changed { it.put("sourceStartMs", origin) }
        // Moving the origin from 500 to 2000 gives a shift of 1500, which is subtracted from every
        // timeline time.
        val shift = origin - p.sourceStartMs
        return p.changed {
            it.put("sourceStartMs", origin).put("durationMs", p.durationMs - shift)
            listOf("lightCurve", "dynamicLightCurve").forEach { key ->
                it.optJSONObject(key)?.let { c -> c.put("offsetMs", c.integer("offsetMs") + shift).put("validUntilMs", c.integer("validUntilMs") - shift) }
            }
            it.optJSONArray("markerEdits")?.objects()?.forEach { marker -> marker.put("timeMs", marker.integer("timeMs") - shift); marker.optionalInt("originalTimeMs")?.let { value -> marker.put("originalTimeMs", value - shift) } }
            // Clips ending at or before the new origin are dropped. A clip from 1000 to 3000 with
            // shift 1500 gives a = -500, so it becomes start 0, duration 1500 and phase +500,
            // keeping its pattern aligned.
            it.put("clips", p.clips.mapNotNull { c -> val a = c.startMs - shift; val b = c.endMs - shift; if (b <= 0) null else c.copy(startMs = max(0, a), durationMs = c.durationMs + min(0, a), phaseMs = c.phaseMs - min(0, a)).json() }.jsonArray())
        }
    }

    fun coalesced(clips: List<StudioClip>, boundaries: Set<Int> = emptySet()): List<StudioClip> {
        val output = mutableListOf<StudioClip>()
        clips.forEach { clip ->
            val previous = output.lastOrNull()
            // The merged clip keeps the earlier clip's id and settings and gains the later clip's
            // duration.
            if (previous != null && clip.startMs !in boundaries && canMerge(previous, clip)) output[output.lastIndex] = previous.copy(durationMs = previous.durationMs + clip.durationMs) else output += clip
        }
        return output
    }

    /**
     * Both clips must look identical and touch exactly, and the right clip must have no
     * transition-in.
     */
    private fun canMerge(l: StudioClip, r: StudioClip): Boolean = l.endMs == r.startMs && l.effect == r.effect && l.color == r.color && l.brightness == r.brightness && l.minimumBrightness == r.minimumBrightness && l.fadeCycleMs == r.fadeCycleMs && l.manuallyEdited == r.manuallyEdited && l.colorPaletteID == r.colorPaletteID && l.endColorPaletteID == r.endColorPaletteID && (r.transitionInMs ?: 0) == 0 && when (l.effect) {
        StudioEffect.solid, StudioEffect.music -> true
        // Periodic effects can be merged only when the combined clip keeps the
        // exact existing phase sequence.
        StudioEffect.breathe, StudioEffect.pulse -> l.endColor == r.endColor && l.periodMs > 0 && l.periodMs == r.periodMs && (l.phaseMs + l.durationMs) % l.periodMs == (r.phaseMs % r.periodMs)
        StudioEffect.fade -> {
            val cycle = l.fadeCycleMs
            val directRamp = l.effectDurationMs == r.effectDurationMs && l.phaseMs + l.durationMs == r.phaseMs
            // A positive fade cycle makes phases comparable modulo the cycle; otherwise the ramp
            // must continue directly with equal effect durations.
            val wrappedRamp = cycle != null && cycle > 0 && (l.phaseMs + l.durationMs) % cycle == (r.phaseMs % cycle)
            l.endColor == r.endColor && (if (cycle != null && cycle > 0) wrappedRamp else directRamp)
        }
    }

    fun place(program: StudioProgram, clip: StudioClip): StudioProgram {
        val start = clip.startMs.coerceIn(0, program.durationMs - 1)
        // The clip is clamped to lie inside the program and to last at least 1 ms.
        val placed = clip.copy(startMs = start, durationMs = clip.durationMs.coerceIn(1, program.durationMs - start))
        val adjusted = mutableListOf<StudioClip>()
        program.clips.filter { it.id != clip.id }.forEach { existing ->
            if (existing.endMs <= placed.startMs || existing.startMs >= placed.endMs) adjusted += existing
            else {
                // An overlapped clip keeps its part before the placed clip under its original id.
                // A clip covered entirely adds nothing and disappears.
                if (existing.startMs < placed.startMs) adjusted += existing.copy(durationMs = placed.startMs - existing.startMs)
                // The part after the placed clip gets a new id, a phase advanced past the cut, and
                // no transition-in.
                if (existing.endMs > placed.endMs) adjusted += existing.copy(id = UUID.randomUUID().toString(), startMs = placed.endMs, durationMs = existing.endMs - placed.endMs, phaseMs = existing.phaseMs + placed.endMs - existing.startMs, transitionInMs = null)
            }
        }
        adjusted += placed
        return program.withClips(adjusted.sortedBy { it.startMs })
    }

    fun split(program: StudioProgram, id: String, at: Int): StudioProgram {
        val index = program.clips.indexOfFirst { it.id == id }.takeIf { it >= 0 } ?: return program
        val clip = program.clips[index]
        // A split point on or outside the clip's edges leaves the program unchanged.
        if (at <= clip.startMs || at >= clip.endMs) return program
        return program.withClips(program.clips.toMutableList().also {
            it[index] = clip.copy(durationMs = at - clip.startMs, manuallyEdited = true)
            // Both halves are marked as manually edited.
            it.add(index + 1, clip.copy(id = UUID.randomUUID().toString(), startMs = at, durationMs = clip.endMs - at, phaseMs = clip.phaseMs + at - clip.startMs, transitionInMs = null, manuallyEdited = true))
        })
    }

    /**
     * Long arithmetic keeps a large delta from overflowing before the start is clamped to 0
     * through duration minus the clip length.
     */
    fun moved(c: StudioClip, delta: Int, duration: Int): StudioClip = c.copy(startMs = (c.startMs.toLong() + delta).coerceIn(0, (duration - c.durationMs).toLong()).toInt())

    fun resized(c: StudioClip, left: Boolean, delta: Int, duration: Int): StudioClip = if (left) {
        // For start 500 and duration 1000, change ranges from -500 to 900. The edge cannot pass 0
        // and the clip keeps at least 100 ms, or its whole length if shorter.
        val change = delta.coerceIn(-c.startMs, c.durationMs - min(100, c.durationMs))
        c.copy(startMs = c.startMs + change, durationMs = c.durationMs - change, phaseMs = max(0, c.phaseMs + change))
    } else {
        val maximum = duration - c.startMs
        // The new length lies between the room left before the program end and 100 ms, or that
        // room if smaller.
        c.copy(durationMs = (c.durationMs.toLong() + delta).coerceIn(min(100, maximum).toLong(), maximum.toLong()).toInt())
    }
}
