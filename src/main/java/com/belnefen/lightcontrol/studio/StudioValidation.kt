/*
 * Validates a studio program JSON object against a fixed shape and fixed limits. It checks the
 * types of the top-level fields, numeric bounds, the timing of the clips, references into the
 * color palette, the optional audio analysis, marker edits and repetition groups. validate runs
 * everything in one pass. It builds the palette map before it reads the clips so that clip
 * references can be matched against it. It also carries the previous clip's end forward, so clips
 * must come in time order. The helpers numbers and times check numeric arrays. repetitions shares
 * one id set and one list of taken ranges across all its groups, so every group and section is
 * checked against every earlier one.
 */
package com.belnefen.lightcontrol.studio

import kotlin.ranges.ClosedFloatingPointRange
import org.json.JSONArray
import org.json.JSONObject

    /**
     * Checks the structure, limits and cross-field invariants of a studio program document.
     * Any violation is reported through [checkProgram] or [invalidProgram].
     */
    @Suppress("CyclomaticComplexMethod", "LongMethod", "ReturnCount")
    internal object StudioValidation {
        fun validate(j: JSONObject) {
            listOf("analysis", "lightCurve", "dynamicLightCurve").forEach {
                // isNull is true for a missing key or a JSON null, so absent fields pass and only
                // present values must have the right container type.
                if (!j.isNull(it)) checkProgram(j.opt(it) is JSONObject)
            }
            listOf("markerEdits", "repetitionGroups", "colorPalette", "localWaveform").forEach {
                if (!j.isNull(it)) checkProgram(j.opt(it) is JSONArray)
            }
            // The returned values are discarded; these calls only check that the fields are
            // optional strings.
            listOf("name", "bundledExampleID").forEach { j.optionalString(it) }
            val duration = j.integer("durationMs")
            val source = j.integer("sourceStartMs")
            // The bound on source keeps sourceStartMs plus durationMs within one hour. For
            // example, a duration of 1_000 allows a source of up to 3_599_000, while a duration of
            // 3_600_000 forces a source of 0.
            checkProgram(
                j.integer("schemaVersion") == 1 && validUuid(j.string("id")) &&
                    duration in 1..3_600_000 &&
                    source in 0..(3_600_000 - duration) &&
                    j.integer("lightAdvanceMs") in -3_600_000..3_600_000
            )
            j.getJSONObject("song").let {
                it.string("title"); it.string("artist")
                it.string("version"); it.string("originNote")
            }
            StudioColor.read(j.getJSONObject("mainColor"))
            j.decimal("modified")
            checkProgram(
                j.string("style") in listOf("balanced", "soft", "energetic", "audioDriven", "slowBreath", "colorTide", "beatBreath")
            )
            j.optionalInt("generationColorCount")?.let { checkProgram(it in 1..10) }
            j.optionalString("generationComplexity")?.let {
                checkProgram(it in listOf("simple", "moderate", "rich"))
            }
            listOf("formallySaved", "sharedTimeline", "protectEditedClips").forEach {
                if (!j.isNull(it)) checkProgram(j.opt(it) is Boolean)
            }
            j.optionalString("audioFilename")?.let {
                // The filename must be a single non-empty path segment: it cannot start with a dot
                // and cannot contain a slash, a backslash or a NUL character.
                checkProgram(it.isNotEmpty() && !it.startsWith('.') && '/' !in it && '\\' !in it && '\u0000' !in it)
            }

            val clips = j.getJSONArray("clips")
            checkProgram(clips.length() <= 50_000)
            val ids = HashSet<String>()
            // Each clip must start at or after the previous clip's endMs. This keeps clips sorted
            // and non-overlapping, though a clip may start exactly where the previous one ends.
            var previousEnd = 0
            val palette = hashMapOf<String, StudioColor>()
            // The palette is filled before the clips are read so that colorPaletteID and
            // endColorPaletteID can be looked up. A repeated palette id is rejected.
            j.optJSONArray("colorPalette")?.let {
                checkProgram(it.length() <= 100_000)
                it.objects().forEach { row ->
                    val id = row.string("id")
                    // The 80 limit counts UTF-8 bytes, not characters, so ids with many non-ASCII
                    // characters reach it sooner.
                    checkProgram(id.isNotEmpty() && id.toByteArray(Charsets.UTF_8).size <= 80 && id !in palette)
                    palette[id] = StudioColor.read(row.getJSONObject("color"))
                }
            }
            clips.objects().forEach { c ->
                val clip = StudioClip.read(c)
                // Ids are compared in lowercase, so two UUIDs that differ only in letter case
                // count as duplicates. With a program duration of 10_000 and a clip start of
                // 9_000, durationMs may be at most 1_000. Half-open ranges such as 100..<60_001
                // accept 100 through 60_000.
                checkProgram(
                    validUuid(clip.id) && ids.add(clip.id.lowercase()) &&
                        clip.startMs >= previousEnd && clip.startMs <= duration &&
                        clip.durationMs > 0 && clip.durationMs <= duration - clip.startMs &&
                        clip.brightness in 0.0..1.0 &&
                        clip.periodMs in 100..<60_001 && clip.phaseMs in 0..<3_600_001 &&
                        clip.effectDurationMs in 1..<3_600_001
                )
                clip.minimumBrightness?.let {
                    // The minimum brightness may not exceed the clip's own brightness.
                    checkProgram(it in 0.0..clip.brightness)
                }
                clip.fadeCycleMs?.let { checkProgram(it in 100..<60_001) }
                clip.transitionInMs?.let { checkProgram(it in 0..<5_001) }
                // A referenced palette entry must equal the color stored on the clip. An id that
                // is not in the palette gives null from the map.
                clip.colorPaletteID?.let { checkProgram(palette[it] == clip.color) }
                clip.endColorPaletteID?.let { checkProgram(palette[it] == clip.endColor) }
                // The clip's endMs becomes the lower bound for the next clip's start.
                previousEnd = clip.endMs
            }

            listOf("lightCurve", "dynamicLightCurve").forEach { key ->
                j.optJSONObject(key)?.let(StudioCurve::read)
            }
            j.optJSONObject("analysis")?.let(::analysis)
            j.optJSONArray("localWaveform")?.let { numbers(it, 180_001, 0.0..1.0) }
            j.optionalInt("localAudioDurationMs")?.let { checkProgram(it in 1..<3_600_001) }
            j.optJSONArray("markerEdits")?.let(::markers)
            j.optJSONArray("repetitionGroups")?.let(::repetitions)
        }

        /**
         * Every element must be a JSON number. A non-number goes straight to invalidProgram, and a
         * number must be finite and inside range.
         */
        private fun numbers(a: JSONArray, max: Int, range: ClosedFloatingPointRange<Double>) {
            checkProgram(a.length() <= max)
            repeat(a.length()) {
                val v = (a.opt(it) as? Number)?.toDouble() ?: invalidProgram()
                checkProgram(v.isFinite() && v in range)
            }
        }

        /**
         * Times run from 0 to duration, or to duration minus 1 when exclusive is set, and each
         * time must be a whole number.
         */
        private fun times(a: JSONArray, duration: Int, exclusive: Boolean = false) {
            numbers(a, 50_000, 0.0..(duration - (if (exclusive) 1 else 0)).toDouble())
            // org.json's getInt truncates, so a value of 1500.5 reads as 1500, fails the equality
            // and is rejected.
            repeat(a.length()) { checkProgram(a.getDouble(it) == a.getInt(it).toDouble()) }
        }

        @Suppress("CyclomaticComplexMethod", "LongMethod")
        private fun analysis(a: JSONObject) {
            listOf("beatsMs", "beatAccents", "lightEnvelope").forEach {
                if (!a.isNull(it)) checkProgram(a.opt(it) is JSONArray)
            }
            listOf("musicFeatures", "downbeats").forEach {
                if (!a.isNull(it)) checkProgram(a.opt(it) is JSONObject)
            }
            val duration = a.integer("durationMs")
            // The duration here is checked on its own and is not compared with the program's
            // durationMs.
            checkProgram(duration in 1..<3_600_001 && a.integer("hopMs") in 1..1_000)
            val env = a.getJSONArray("envelope")
            numbers(env, 180_001, 0.0..1.0)
            times(a.getJSONArray("onsetsMs"), duration)
            a.optJSONArray("beatsMs")?.let { times(it, duration) }
            a.optionalDouble("bpm")?.let { checkProgram(it in 30.0..300.0) }
            a.optJSONArray("beatAccents")?.let {
                numbers(it, 50_000, 0.0..10.0)
                // beatAccents are valid only if beatsMs is also present with the same length. When
                // beatsMs is missing the let yields null, and null == true is false.
                checkProgram(
                    a.optJSONArray("beatsMs")?.let { b -> it.length() == b.length() } == true
                )
            }
            a.optJSONObject("downbeats")?.let {
                times(it.getJSONArray("timesMs"), duration, exclusive = true)
                checkProgram(it.decimal("evidence") in 0.0..1.0 && it.string("algorithm").toByteArray(Charsets.UTF_8).size <= 100)
            }
            a.optJSONObject("musicFeatures")?.let {
                val chroma = it.getJSONArray("chroma")
                // 432_012 is 36_001 rows of 12 values. The check below also requires the length to
                // be a whole number of 12-value rows.
                numbers(chroma, 432_012, 0.0..1.001)
                checkProgram(it.integer("hopMs") == 100 && chroma.length() % 12 == 0)
            }
            a.optJSONArray("lightEnvelope")?.let {
                numbers(it, 180_001, 0.0..1.0)
                // lightEnvelope must match envelope in length, and the algorithm name is required
                // only when a lightEnvelope is present.
                checkProgram(
                    it.length() == env.length() &&
                        a.string("lightEnvelopeAlgorithm") in
                        listOf("song-light-dynamics-v1", "song-light-dynamics-v2")
                )
            }
        }

        private fun markers(rows: JSONArray) {
            checkProgram(rows.length() <= 50_000)
            // Unlike clip ids, marker ids are compared exactly as written, so they are
            // case-sensitive.
            val ids = HashSet<String>()
            rows.objects().forEach {
                val id = it.string("id")
                // A missing originalTimeMs makes the let null, and null != false passes. The
                // hidden field must be present as a Boolean.
                checkProgram(
                    id.isNotEmpty() && id.toByteArray(Charsets.UTF_8).size <= 100 && ids.add(id) &&
                        it.integer("timeMs") in -3_600_000..3_600_000 &&
                        it.optionalInt("originalTimeMs")?.let { time -> time in -3_600_000..3_600_000 } != false &&
                        it.string("kind") in listOf("onset", "beat", "downbeat", "manual") &&
                        it.string("source") in listOf("automatic", "manual", "shared") &&
                        it.opt("hidden") is Boolean
                )
            }
        }

        private fun repetitions(rows: JSONArray) {
            checkProgram(rows.length() <= 64)
            val ids = HashSet<String>()
            // occupied collects every source and target range from every group, so no two of those
            // ranges may overlap.
            val occupied = arrayListOf<Pair<Int, Int>>()
            rows.objects().forEach { group ->
                checkRepetitionId(ids, group)
                val source = group.getJSONObject("source")
                val sourceRange = repetitionRange(source)
                occupy(occupied, sourceRange)
                val members = group.getJSONArray("members")
                checkProgram(members.length() in 1..16)
                members.objects().forEach { member ->
                    checkProgram(
                        member.string("state") in
                            listOf("suggested", "following", "independent", "sourceMissing")
                    )
                    val section = member.getJSONObject("section")
                    checkRepetitionId(ids, section)
                    val target = section.getJSONObject("target")
                    val targetRange = repetitionRange(target)
                    // Each section must repeat its group's source range exactly, and its target
                    // must start at or after the source ends.
                    checkProgram(
                        repetitionRange(section.getJSONObject("source")) == sourceRange &&
                            targetRange.first >= sourceRange.second &&
                            section.decimal("similarity") in 0.0..1.0
                    )
                    val anchors = section.getJSONArray("anchors")
                    checkProgram(anchors.length() in 2..1_024)
                    val points = anchors.objects().map {
                        it.integer("sourceMs") to it.integer("targetMs")
                    }
                    // The anchors map source times to target times. The first anchor must pin both
                    // starts, the last must pin both ends, and both coordinates must rise
                    // strictly. For a source of 1000..5000 and a target of 8000..12000, the
                    // anchors (1000,8000), (3000,10000), (5000,12000) pass.
                    checkProgram(
                        points.first() == sourceRange.first to targetRange.first &&
                            points.last() == sourceRange.second to targetRange.second &&
                            points.zipWithNext().all { (a, b) -> a.first < b.first && a.second < b.second }
                    )
                    // The target is added only after the section passes its checks, so later
                    // targets are tested against this one.
                    occupy(occupied, targetRange)
                }
            }
        }

        private fun repetitionRange(j: JSONObject): Pair<Int, Int> {
            val start = j.integer("startMs")
            val end = j.integer("endMs")
            // Requiring end > start rules out empty or reversed ranges.
            checkProgram(
                start in -3_600_000..3_600_000 && end in -3_600_000..3_600_000 && end > start
            )
            return start to end
        }

        // Rejects a range that overlaps any range already taken.
        private fun occupy(values: MutableList<Pair<Int, Int>>, value: Pair<Int, Int>) {
            // Ranges are treated as half-open, so touching is allowed: 0..1000 followed by
            // 1000..2000 passes, while 0..1000 followed by 999..2000 fails.
            checkProgram(values.all { value.first >= it.second || value.second <= it.first })
            values += value
        }

        private fun checkRepetitionId(ids: MutableSet<String>, j: JSONObject) {
            val id = j.string("id")
            // Ids must be UUIDs and are compared in lowercase, so ids that differ only in letter
            // case count as duplicates.
            checkProgram(validUuid(id) && ids.add(id.lowercase()))
        }
    }
