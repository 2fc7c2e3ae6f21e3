/*
 * Finds, stores and maintains groups of repeated musical passages in a studio program's JSON
 * document. Each group has a source range and members whose sections copy its clips onto target
 * ranges. Discovery runs detection on the program's music analysis, refreshing that analysis from
 * audio when features or beats are absent. The result is committed only if the program's timeline
 * still matches the one analysed. After edits, reconciliation either shifts every range when the
 * music offset moves or restores locked targets. Synchronization then recopies changed sources
 * onto locked targets and cuts clips at group edges.
 */
package com.belnefen.lightcontrol.studio

import java.io.File
import java.io.InterruptedIOException
import java.util.Collections
import java.util.UUID
import kotlin.math.pow

import org.json.JSONArray
import org.json.JSONObject

internal object StudioRepeatGroups {
    /**
     * Keeps the original analysis but always takes musicFeatures from the refreshed one; beatsMs
     * is taken only when the original has none, so existing beats survive a refresh.
     */
    internal fun mergeDiscoveryAnalysis(original: JSONObject?, refreshed: JSONObject): JSONObject {
        if (original == null) return cloneJson(refreshed)
        return cloneJson(original).apply {
            put("musicFeatures", refreshed.opt("musicFeatures"))
            if (isNull("beatsMs")) put("beatsMs", refreshed.opt("beatsMs"))
        }
    }

    /**
     * A program that already holds a non-null repetitionGroups value is returned unchanged;
     * otherwise detected groups are stored with members in the suggested state.
     */
    fun discover(program: StudioProgram, audio: File?): StudioProgram {
        val document = program.json()
        if (!document.isNull("repetitionGroups")) return program
        val analysis = document.optJSONObject("analysis")
        // The audio is inspected only when the analysis lacks musicFeatures or beatsMs; without an
        // audio file the stored analysis is used as is.
        val prepared = if (audio != null && (analysis == null || analysis.isNull("musicFeatures") || analysis.isNull("beatsMs"))) {
            val refreshed = StudioAudio.inspect(audio, true).json()
            program.changed { it.put("analysis", mergeDiscoveryAnalysis(analysis, refreshed)) }
        } else program
        // Fails with an IllegalArgumentException when musicFeatures is still absent after any
        // refresh, since detect finds nothing without them.
        require(prepared.json().optJSONObject("analysis")?.optJSONObject("musicFeatures") != null) { "请先关联本机音乐。" }
        return set(prepared, detect(prepared, false))
    }

    /**
     * Commits a discovery made from basis only if current still has the same id, timeline, audio
     * file and analysis text and no groups yet. The discovered analysis is copied as well, because
     * discover may have refreshed it.
     */
    fun acceptDiscovery(current: StudioProgram, basis: StudioProgram, discovered: StudioProgram): StudioProgram {
        require(
            current.id == basis.id && discovered.id == basis.id
                && current.sourceStartMs == basis.sourceStartMs
                && current.durationMs == basis.durationMs
                && current.audioFilename == basis.audioFilename
                && current.json().optJSONObject("analysis")?.toString() == basis.json().optJSONObject("analysis")?.toString()
                && current.json().isNull("repetitionGroups")
        ) { "音乐时间轴已更新，请重新识别重复段落。" }
        return current.changed {
            it.put("analysis", discovered.json().opt("analysis"))
            it.put("repetitionGroups", discovered.json().getJSONArray("repetitionGroups"))
        }
    }

    fun groups(p: StudioProgram): List<StudioRepeatGroup> = p.repeatGroups
    /**
     * A null array yields an empty list; each object needs id, source and members, and each member
     * a section and state, or org.json throws. All lists, including each section's anchors, are
     * wrapped read-only.
     */
    internal fun readGroups(array: JSONArray?): List<StudioRepeatGroup> =
        Collections.unmodifiableList(array?.objects()?.map { obj ->
            StudioRepeatGroup(
                obj.string("id"),
                StudioRange.read(obj.getJSONObject("source")),
                Collections.unmodifiableList(obj.getJSONArray("members").objects().map { member ->
                    val section = StudioRepeat.read(member.getJSONObject("section"))
                    StudioRepeatMember(section.copy(anchors = Collections.unmodifiableList(section.anchors)), member.string("state"))
                })
            )
        } ?: emptyList())
    fun set(p: StudioProgram, groups: List<StudioRepeatGroup>) =
        p.changed { it.put("repetitionGroups", jsonArray(groups.map(StudioRepeatGroup::json))) }
    fun locked(p: StudioProgram, range: StudioRange) = locked(groups(p), range)
    /**
     * Returns the first locked member whose target overlaps range, or null when none does.
     */
    fun locked(groups: List<StudioRepeatGroup>, range: StudioRange) =
        groups.asSequence().flatMap { it.members.asSequence() }.firstOrNull { it.locked && it.section.target.overlaps(range) }

    /**
     * previous is the program before the edit; when it is null, every ready locked member is
     * recopied.
     */
    fun synchronize(input: StudioProgram, previous: StudioProgram? = null): StudioProgram {
        var current = input
        val updated = groups(input).map { group ->
            val source = StudioRepeats.portion(input.clips, group.source)
            // A source is usable only when it covers some clips and lies within 0..durationMs.
            val sourceReady = source.isNotEmpty() && group.source.startMs >= 0 && group.source.endMs <= input.durationMs
            val sourceChanged = previous == null || StudioRepeats.portion(previous.clips, group.source) != source
            group.copy(
                members = group.members.map { member ->
                    if (!member.locked) return@map member
                    // Unlocked members pass through untouched; a locked one becomes sourceMissing
                    // when its source is unusable or its target leaves the program.
                    val missing = !sourceReady || member.section.target.startMs < 0 || member.section.target.endMs > input.durationMs
                    if (missing) return@map member.copy(state = "sourceMissing")
                    // Copies only when the source clips differ from previous or the member is
                    // recovering from sourceMissing, so unchanged groups don't overwrite their
                    // targets again.
                    if (sourceChanged || member.state == "sourceMissing") {
                        current = StudioRepeats.applying(listOf(member.section), current)
                        return@map member.copy(state = "following")
                    }
                    member
                }
            )
        }
        // A program with a null repetitionGroups value comes back unchanged, even though the
        // mapping above has already run.
        if (input.json().isNull("repetitionGroups")) return input
        current = set(current, updated)
        // Cut points come only from groups with a locked member: the source edges plus each locked
        // target's edges.
        val boundaries = updated.filter { group -> group.members.any(StudioRepeatMember::locked) }
            .flatMap { group ->
                listOf(group.source.startMs, group.source.endMs) + group.members.filter(StudioRepeatMember::locked)
                    .flatMap { listOf(it.section.target.startMs, it.section.target.endMs) }
            }.distinct().sorted()
        // Cuts each clip at boundaries strictly inside it. For a clip 0..10000 with a boundary at
        // 4000, the piece 0..4000 keeps id and transition, and 4000..10000 gets a new id, no
        // transition and phase advanced by 4000.
        val rebuilt = current.clips.flatMap { clip ->
            val interior = boundaries.filter { it > clip.startMs && it < clip.endMs }
            (listOf(clip.startMs) + interior + clip.endMs).zipWithNext().mapIndexed { index, pair ->
                clip.copy(
                    id = if (index == 0) clip.id else UUID.randomUUID().toString(),
                    startMs = pair.first,
                    durationMs = pair.second - pair.first,
                    phaseMs = clip.phaseMs + pair.first - clip.startMs,
                    transitionInMs = if (index == 0) clip.transitionInMs else null
                )
            }
        }
        return current.withClips(rebuilt)
    }
    fun reconcile(edited: StudioProgram, old: StudioProgram): StudioProgram {
        val oldGroups = groups(old)
        if (oldGroups.isEmpty()) return edited
        var current = set(edited, oldGroups)
        // Converts old timeline positions into edited ones; for example, old sourceStartMs 10000
        // and edited 8000 give 2000, moving a range 5000..9000 to 7000..11000.
        val shift = old.sourceStartMs - edited.sourceStartMs
        // Without a shared timeline, a moved music offset shifts every range and anchor and
        // returns without touching clips; locked members pushed outside 0..durationMs become
        // sourceMissing.
        if (shift != 0 && !edited.json().optBoolean("sharedTimeline", false))
            return set(current, oldGroups.map { group ->
                val source = StudioRange(group.source.startMs + shift, group.source.endMs + shift)
                group.copy(
                    source = source,
                    members = group.members.map { member ->
                        val target = StudioRange(member.section.target.startMs + shift, member.section.target.endMs + shift)
                        member.copy(
                            section = member.section.copy(
                                source = source,
                                target = target,
                                anchors = member.section.anchors.map { StudioAnchor(it.sourceMs + shift, it.targetMs + shift) }
                            ),
                            state = if (member.locked && (source.startMs < 0 || source.endMs > current.durationMs || target.startMs < 0 || target.endMs > current.durationMs)) "sourceMissing" else member.state
                        )
                    }
                )
            })
        if (old.clips == edited.clips && old.durationMs == edited.durationMs) return current
        val members = oldGroups.flatMap(StudioRepeatGroup::members)
        members.filter(StudioRepeatMember::locked).forEach { member ->
            val target = StudioRange(member.section.target.startMs.coerceAtLeast(0), member.section.target.endMs.coerceAtMost(current.durationMs))
            if (target.duration <= 0) return@forEach
            // If the edit changed clips inside a locked target, the old clips there are restored
            // next to the current clips outside it. Restored clips may repeat current ids, so
            // later duplicates get fresh UUIDs.
            if (StudioRepeats.portion(old.clips, target) != StudioRepeats.portion(current.clips, target)) {
                val seen = hashSetOf<String>()
                val repaired = (StudioRepeats.outside(current.clips, target) + StudioRepeats.portion(old.clips, target))
                    .sortedBy(StudioClip::startMs).map { if (seen.add(it.id)) it else it.copy(id = UUID.randomUUID().toString()).also { clip -> seen += clip.id } }
                current = current.withClips(repaired)
            }
            current = current.withClips(current.clips.map { clip ->
                val transition = clip.transitionInMs ?: 0
                // A clip starting at or after the target's end whose transition's first half
                // reaches into the target gets its old transition back, or null if the clip is
                // new. For example, with end 8000 and a clip at 8200 with 600, 8200 - 300 < 8000.
                if (transition > 0 && clip.startMs >= target.endMs && clip.startMs - transition / 2 < target.endMs)
                    clip.copy(transitionInMs = old.clips.firstOrNull { it.id == clip.id }?.transitionInMs) else clip
            })
        }
        // Passing old makes synchronize recopy only sources whose clips changed.
        return synchronize(current, old)
    }

    fun detect(program: StudioProgram, following: Boolean, progress: (Double) -> Unit = {}): List<StudioRepeatGroup> {
        progress(0.0)
        val analysis = program.json().optJSONObject("analysis")?.takeIf { !it.isNull("musicFeatures") }
            ?.let(::StudioMusicAnalysis) ?: return emptyList<StudioRepeatGroup>().also { progress(1.0) }
        val chroma = analysis.chroma!!
        val audio = analysis.features!!; val hop = audio.integer("hopMs")
        // Beats are moved into program time, deduplicated and kept only within 0..durationMs.
        val beats = analysis.beats.asSequence().map { it - program.sourceStartMs }.distinct().filter { it >= 0 && it < program.durationMs }.sorted().toList()
        // With 33 beats exactly one 32-beat window, starting at beat 0, fits.
        if (beats.size < 33) return emptyList<StudioRepeatGroup>().also { progress(1.0) }
        val candidates = mutableListOf<StudioRepeat>()
        val lengths = listOf(64, 32, 16)
        // Equals the loop's iteration count, ceil((beats - length) / 8) per length; with 40 beats
        // that is 0 + 1 + 3 = 4.
        val steps = lengths.sumOf { length -> (maxOf(0, beats.size - length) + 7) / 8 }
        var done = 0
        fun tick() { done++; progress(done.toDouble() / maxOf(1, steps)) }
        lengths.forEach { length ->
            for (start in 0 until maxOf(0, beats.size - length) step 8) {
                if (Thread.currentThread().isInterrupted) throw InterruptedIOException("操作已取消")
                try {
                    // Sources must last 12 to 60 seconds.
                    val source = StudioRange(beats[start], beats[start + length]); if (source.duration !in 12_000..60_000) continue
                    val edge = source.duration / 4
                    // Both the first and the last quarter of the source must show pitch movement.
                    if (!detectMotion(program, hop, chroma, StudioRange(source.startMs, source.startMs + edge))
                        || !detectMotion(program, hop, chroma, StudioRange(source.endMs - edge, source.endMs))) continue
                    candidates += try {
                        // The search's own fraction is scaled into this window's share of the
                        // total progress.
                        StudioRepeats.find(program, source) { fraction -> progress((done + fraction) / maxOf(1, steps)) }
                    } catch (error: IllegalArgumentException) {
                        val message = error.message.orEmpty()
                        // Two known rejection messages from find count as no matches; any other
                        // failure propagates.
                        if (message.startsWith("这一段的音高") || message.startsWith("请选择 2 至")) emptyList() else throw error
                    }.filter { candidate ->
                        candidate.similarity >= 0.945
                            && candidate.target.duration.toDouble() / candidate.source.duration in 0.82..1.20
                    }
                } finally { tick() }
            }
        }
        val groups = mutableListOf<StudioRepeatGroup>(); val used = mutableListOf<StudioRange>()
        // Strongest candidates come first, by source duration times similarity, earlier sources
        // breaking ties. A new source starts a group only while fewer than 16 exist and neither of
        // its ranges overlaps a claimed one. A repeated source joins its group if its target is
        // unclaimed and the group has under 16 members.
        candidates.sortedWith(compareByDescending<StudioRepeat> { it.source.duration * it.similarity }.thenBy { it.source.startMs }).forEach { candidate ->
            val index = groups.indexOfFirst { it.source == candidate.source }
            val member = StudioRepeatMember(candidate, if (following) "following" else "suggested")
            if (index < 0) {
                if (groups.size < 16 && used.none { it.overlaps(candidate.source) || it.overlaps(candidate.target) }) {
                    groups += StudioRepeatGroup(source = candidate.source, members = listOf(member))
                    used += candidate.source; used += candidate.target
                }
            } else if (used.none { it.overlaps(candidate.target) } && groups[index].members.size < 16) {
                groups[index] = groups[index].copy(members = groups[index].members + member)
                used += candidate.target
            }
        }
        progress(1.0)
        return groups.sortedBy { it.source.startMs }
    }

    // True when the pitch-class profile varies enough across the frames of the range.
    private fun detectMotion(program: StudioProgram, hop: Int, chroma: DoubleArray, range: StudioRange): Boolean {
        // Frames use absolute audio time; with hop 10, sourceStartMs 500 and range 0..2000, frames
        // run 50..250, clamped to the number of 12-value frames.
        val start = ((range.startMs + program.sourceStartMs) / hop).coerceAtLeast(0)
        val end = ((range.endMs + program.sourceStartMs) / hop).coerceAtMost(chroma.size / 12)
        // Fewer than 8 frames count as no motion.
        if (end - start < 8) return false
        val average = DoubleArray(12); var square = 0.0
        for (frame in start until end) for (pitch in 0 until 12) chroma[frame * 12 + pitch].let { average[pitch] += it; square += it * it }
        val frames = (end - start).toDouble()
        // The mean of squares minus the squared per-pitch means is the sum of the twelve bins'
        // variances over time; this sum must exceed 0.018.
        return square / frames - average.sumOf { (it / frames).pow(2.0) } > 0.018
    }
}
