/*
 * Limits clip edits to a time range and checks that an edited program changed only inside the
 * allowed ranges. portion trims a clip to a range. preserveOutside keeps the parts of a clip that
 * lie outside the scope, and place then inserts the edited clip. permits compares the program
 * settings and the clip content outside the scope and its follower ranges. permitsHistory also
 * compares the repeat groups.
 */
package com.belnefen.lightcontrol.studio

import java.util.UUID

object StudioEditingScope {
    const val message = "正在编辑重复组，请先取消锁定后再编辑其他位置。"

    fun contains(range: StudioRange, scope: StudioRange) =
        range.startMs >= scope.startMs && range.endMs <= scope.endMs

    /**
     * Returns null when the clip and the scope don't overlap. The phase moves forward by the
     * trimmed head, so clip 1000–3000 with scope 1500–4000 gives 1500–3000 with phase +500. The
     * transition-in is dropped because the start was cut.
     */
    fun portion(clip: StudioClip, scope: StudioRange): StudioClip? {
        val start = maxOf(clip.startMs, scope.startMs)
        val end = minOf(clip.endMs, scope.endMs)
        if (end <= start) return null
        return clip.copy(startMs = start, durationMs = end - start,
            phaseMs = clip.phaseMs + start - clip.startMs,
            transitionInMs = if (start == clip.startMs) clip.transitionInMs else null)
    }

    /**
     * Replaces the clip with its parts before and after the scope, each with a fresh id, and keeps
     * the clips sorted by start; an unknown id leaves the program unchanged.
     */
    fun preserveOutside(p: StudioProgram, id: String, scope: StudioRange): StudioProgram {
        val original = p.clips.firstOrNull { it.id == id } ?: return p
        val pieces = listOf(StudioRange(0, scope.startMs),
            StudioRange(scope.endMs, p.durationMs)).mapNotNull { portion(original, it) }
            .map { it.copy(id = UUID.randomUUID().toString()) }
        return p.withClips((p.clips.filterNot { it.id == id } + pieces).sortedBy { it.startMs })
    }

    fun place(p: StudioProgram, clip: StudioClip, scope: StudioRange?): StudioProgram =
        StudioEditing.place(if (scope == null) p else preserveOutside(p, clip.id, scope), clip)

    fun permits(
        edited: StudioProgram,
        original: StudioProgram,
        scope: StudioRange,
        followers: List<StudioRange> = emptyList(),
    ): Boolean =
        edited.durationMs == original.durationMs &&
            edited.sourceStartMs == original.sourceStartMs &&
            edited.lightAdvanceMs == original.lightAdvanceMs &&
            permitsOutside(scope, followers, edited) == permitsOutside(scope, followers, original)

    // Clip content outside the editable ranges, with identity fields cleared so only the content is compared.
    private fun permitsOutside(scope: StudioRange, followers: List<StudioRange>, p: StudioProgram): List<StudioClip> {
        // Collects the gaps around the sorted ranges, clamped to the duration. With duration
        // 10000, scope 2000–4000 and follower 6000–7000, this gives 0–2000, 4000–6000 and
        // 7000–10000. The cursor never moves back, so overlapping ranges merge.
        val ranges = mutableListOf<StudioRange>()
        var cursor = 0
        (listOf(scope) + followers).sortedBy { it.startMs }.forEach {
            val start = it.startMs.coerceIn(0, p.durationMs)
            if (start > cursor) ranges += StudioRange(cursor, start)
            cursor = maxOf(cursor, minOf(p.durationMs, it.endMs))
        }
        if (cursor < p.durationMs) ranges += StudioRange(cursor, p.durationMs)
        return StudioEditing.coalesced(ranges.flatMap { range ->
            p.clips.mapNotNull { portion(it, range) }
        }).map {
            it.copy(id = "00000000-0000-0000-0000-000000000000", repeatGroupId = null, repeatMemberId = null)
        }
    }

    private fun permitsHistoryNormalized(p: StudioProgram): List<StudioRepeatGroup> =
        StudioRepeatGroups.groups(p).map { group ->
            group.copy(members = group.members.map {
                // A locked member counts as following, so locking alone doesn't make the groups
                // differ.
                if (it.locked) it.copy(state = "following") else it
            })
        }

    /**
     * The targets of locked members are passed as followers, so edits inside them are allowed.
     */
    fun permitsHistory(candidate: StudioProgram, current: StudioProgram, group: StudioRepeatGroup): Boolean =
        permitsHistoryNormalized(candidate) == permitsHistoryNormalized(current) &&
            permits(candidate, current, group.source, group.members.filter { it.locked }.map { it.section.target })
}
