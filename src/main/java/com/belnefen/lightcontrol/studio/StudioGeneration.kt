/*
 * Turns a JSON music analysis into timed lighting clips, and rebuilds an existing program around
 * them. generate cuts the timeline at the point where sound begins, at phrase starts, and at
 * lasting changes between silence and sound. For each segment it takes a color from a generated
 * palette and picks an effect and brightness from phrase energy and the chosen style. It then
 * hands the clips to StudioEditing.coalesced and adds music effects and transitions in a final
 * pass. regenerate trims the generated clips to the program's source window and bakes a light
 * curve. It then binds palette IDs and places manually edited clips back in, in that order.
 */
package com.belnefen.lightcontrol.studio

import java.io.InterruptedIOException
import java.util.UUID
import kotlin.math.pow
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

object StudioGeneration {
    fun generate(json: JSONObject, color: StudioColor = StudioColor.purple, style: StudioStyle = StudioStyle.balanced, colorCount: Int = 5, complexity: StudioComplexity = StudioComplexity.moderate): List<StudioClip> {
        val music = StudioMusicAnalysis(json)
        // Later steps divide by hop and read envelope.first(), so missing data yields no clips.
        if (music.duration <= 0 || music.hop <= 0 || music.envelope.isEmpty()) return listOf()

        val boundaries = mutableListOf(0, music.duration)
        // The first envelope frame above the silence level marks where sound begins; time is index
        // * hop, e.g. frame 12 at hop 20 gives 240. Index 0 (already a boundary) and -1 (never
        // loud) are skipped.
        music.envelope.indexOfFirst { it > 0.025 }.takeIf { it > 0 }?.let {
            boundaries += minOf(music.duration, it * music.hop)
        }
        // Beats must be distinct, inside [0, duration) and sorted, because lowerBound assumes
        // sorted input.
        val raw = music.beats.distinct().filter { it in 0 until music.duration }.sorted()
        // Too few tracked beats: fall back to onsets as the event grid.
        val beats = if (raw.size >= 4) raw else music.onsets.distinct().filter { it in 0 until music.duration }.sorted()
        val onsets = music.onsets.filter { it in 0 until music.duration }.sorted()
        val phraseStarts = phrases(music, beats, complexity)
        val phraseEnds = phraseStarts.drop(1) + music.duration
        val phraseEnergy = phraseStarts.zip(phraseEnds).map { music.energy(it.first, it.second) }
        val active = phraseEnergy.filter { it > 0.025 }.sorted()
        // low and high are the lower and upper quartiles of non-silent phrase energies, e.g. with
        // 8 values they are active[2] and active[6].
        val low = if (active.isEmpty()) 0.0 else active[active.size / 4]
        val high = if (active.isEmpty()) 1.0 else active[minOf(active.lastIndex, active.size * 3 / 4)]
        // span has a floor of 0.1 so normalising a flat song cannot divide by almost zero.
        val span = maxOf(0.1, high - low)
        val palette = palette(color, colorCount)
        val magnitude = music.envelope

        boundaries += phraseStarts
        // Add a boundary wherever the envelope stays on the other side of the silence threshold for at least 800 ms.
        var silent = magnitude.first() < 0.025
        var run = 0
        music.envelope.forEachIndexed { index, value ->
            val nextSilent = value < 0.025
            if (nextSilent == silent) {
                run = index + 1
                return@forEachIndexed
            }
            // Threshold in frames, e.g. hop 20 gives 40. The boundary goes where the differing
            // stretch began, run * hop, and then the state flips.
            if (index - run >= maxOf(1, 800 / music.hop)) {
                (run * music.hop).takeIf { it > 0 && it < music.duration }?.let {
                    boundaries += it
                }
                silent = nextSilent
                run = index + 1
            }
        }
        val points = boundaries.distinct().sorted()
        // Milliseconds per beat, e.g. 120 bpm gives 500; 700 when tempo is missing or invalid.
        val pace = music.bpm?.takeIf { it.isFinite() && it > 0 }?.let { (60_000 / it).toInt() } ?: 700
        // Carries the previous segment's color so a fade can start from what was last shown.
        var shown = palette.first()

        val made = points.zipWithNext().map { (start, end) ->
            val phrase = maxOf(0, lowerBound(phraseStarts, start + 1) - 1)
            val level = ((phraseEnergy[phrase] - low) / span).coerceIn(0.0, 1.0)
            val beatIndex = lowerBound(beats, start)
            // beatIndex is the first beat at or after start; the segment is on a beat only on an
            // exact match.
            val beat = beatIndex < beats.size && beats[beatIndex] == start
            // An impact is an onset within 100 ms either side of the segment start.
            val impact = lowerBound(onsets, maxOf(0, start - 100)).let {
                it < onsets.size && onsets[it] <= start + 100
            }
            val chosen = shade(palette, phraseEnergy, low, span, phrase)
            // Outside the energetic style, loud phrases pulse on the first two beats of each group
            // of four, and impacts pulse on the first.
            val pulse = beat && (style == StudioStyle.energetic || (level > 0.65 && beatIndex % 4 < 2) || (impact && beatIndex % 4 == 0))
            val flow = end - start >= 1_200 && music.energy(start, end) >= 0.06 && music.variation(start, end) >= 0.1
            // Silence wins over every style; pulse and flow only matter for styles not named
            // above.
            val effect = when {
                music.energy(start, end) < 0.025 -> StudioEffect.solid
                style == StudioStyle.audioDriven -> StudioEffect.music
                style == StudioStyle.slowBreath || style == StudioStyle.beatBreath -> StudioEffect.breathe
                style == StudioStyle.colorTide -> StudioEffect.fade
                style == StudioStyle.soft -> if (phrase % 3 == 2) StudioEffect.breathe else StudioEffect.fade
                style == StudioStyle.energetic -> StudioEffect.pulse
                pulse && level > 0.65 -> StudioEffect.pulse
                flow -> StudioEffect.music
                else -> StudioEffect.breathe
            }
            val start0 = if (effect == StudioEffect.fade) shown else chosen
            shown = chosen
            // On a beat the cycle runs to the next beat; otherwise, or on the last beat, it is one
            // pace.
            val cycle = if (beatIndex + 1 < beats.size) beats[beatIndex + 1] - start else pace
            val cycleDuration = (if (beat) cycle else pace).coerceIn(300, 60_000)
            val duration = end - start
            val brightness = if (music.energy(start, end) < 0.025) 0.0 else when (style) {
                StudioStyle.energetic -> 1.0
                StudioStyle.soft -> 0.7
                else -> minOf(1.0, phraseEnergy[phrase] * 0.35 + 0.48 + 0.17 * level)
            }
            StudioClip(startMs = start, durationMs = duration, color = if (music.energy(start, end) < 0.025) StudioColor.black else start0, endColor = chosen, brightness = brightness, effect = effect, periodMs = cycleDuration).let {
                when {
                    effect == StudioEffect.music -> it.copy(minimumBrightness = 0.0)
                    effect == StudioEffect.fade || effect == StudioEffect.breathe || effect == StudioEffect.pulse -> {
                        val index = palette.indexOf(chosen).coerceAtLeast(0)
                        // A fade between two different colors keeps its pair; otherwise the end
                        // color is the next palette entry, wrapping to the first.
                        val paired = if (effect == StudioEffect.fade && start0 != chosen) it.endColor else palette[if (index + 1 < palette.size) index + 1 else 0]
                        it.copy(endColor = paired, minimumBrightness = it.brightness * if (effect == StudioEffect.pulse) 0.25 else 0.4, periodMs = if (effect == StudioEffect.breathe) (pace * 8).coerceIn(1_600, 60_000) else it.periodMs, fadeCycleMs = if (effect == StudioEffect.fade) (pace * 8).coerceIn(1_000, 60_000) else null)
                    }
                    else -> it
                }.let {
                    // Style overrides run after the effect settings, so they replace period, floor
                    // and fade cycle; silent clips are left as they are.
                    if (music.energy(start, end) < 0.025) it else when (style) {
                        StudioStyle.slowBreath -> it.copy(brightness = 0.55, periodMs = (pace * 16).coerceIn(6_000, 60_000), minimumBrightness = 0.06)
                        StudioStyle.beatBreath -> it.copy(periodMs = (pace * 2).coerceIn(600, 60_000), minimumBrightness = 0.12)
                        StudioStyle.colorTide -> it.copy(brightness = 0.85, minimumBrightness = 0.35, fadeCycleMs = (pace * 24).coerceIn(8_000, 60_000))
                        else -> it
                    }
                }
            }
        }

        return StudioEditing.coalesced(made).toMutableList().also { clips ->
            clips.indices.forEach { index ->
                var clip = clips[index]
                // After merging, a long, lit solid clip with enough energy and variation becomes a
                // music clip.
                if (clip.effect == StudioEffect.solid && clip.durationMs >= 1_200 && clip.brightness > 0 && music.energy(clip.startMs, clip.endMs) >= 0.06 && music.variation(clip.startMs, clip.endMs) >= 0.1) {
                    clip = clip.copy(effect = StudioEffect.music, minimumBrightness = 0.0)
                }
                if (index > 0 && clip.startMs in phraseStarts) {
                    // Transitions apply only at phrase starts that touch the previous clip, and
                    // never into a pulse. Example: pace 500, previous clip 3000 ms and this clip
                    // 800 ms give min(1200, 500, 1500, 400) = 400.
                    val transition = if (clip.effect == StudioEffect.pulse || clips[index - 1].endMs != clip.startMs) 0 else minOf(1_200, maxOf(200, pace), clips[index - 1].durationMs / 2, clip.durationMs / 2).toInt()
                    clip = clip.copy(transitionInMs = transition)
                }
                clips[index] = clip
            }
        }
    }

    fun regenerate(original: StudioProgram, analysis: JSONObject, color: StudioColor, style: StudioStyle, count: Int, complexity: StudioComplexity, protect: Boolean): StudioProgram {
        val generated = generate(analysis, color, style, count, complexity).mapNotNull {
            // Clips are clamped to the program's source window and shifted to be relative to it.
            // E.g. window start 10000 and clip 9000–12000 become 0–2000 with phase advanced by
            // 1000. A trimmed start drops the transition.
            val start = maxOf(it.startMs, original.sourceStartMs)
            val end = minOf(it.endMs, original.sourceStartMs + original.durationMs)
            if (end <= start) return@mapNotNull null
            it.copy(startMs = start - original.sourceStartMs, durationMs = end - start, phaseMs = it.phaseMs + start - it.startMs, transitionInMs = if (start == it.startMs) it.transitionInMs else null)
        }
        var next = original.changed { it.put("clips", jsonArray(generated.map(StudioClip::json))).put("analysis", analysis).put("mainColor", color.json()).put("style", style.name).put("generationColorCount", count.coerceIn(1, 10)).put("generationComplexity", complexity.name).put("protectEditedClips", protect) }
        val music = cloneJson(analysis)
        // When the analysis lacks the marker, a light envelope is derived from the squared
        // envelope. It is used only in the program baked below; next keeps the analysis put above.
        if (optionalString(music, "lightEnvelopeAlgorithm") != "song-light-dynamics-v2") {
            val envelope = music.getJSONArray("envelope")
            val squared = (0 until envelope.length()).map { index -> envelope.getDouble(index).pow(2.0) }
            val light = SongLightDynamics.map(squared, integer(music, "hopMs"))
            music.put("lightEnvelope", JSONArray(light)).put("lightEnvelopeAlgorithm", "song-light-dynamics-v2")
        }
        val curve = next.changed {
            it.put("analysis", music)
            it.remove("lightCurve")
            it.remove("dynamicLightCurve")
        }.bakedCurve()
        // Only the baked curve is stored back into next.
        next = next.changed { it.put("dynamicLightCurve", curve?.json()) }
        next = bindPalette(next)
        // Palette binding happens first, so protected clips are placed with whatever palette IDs
        // they already carry.
        if (protect) original.clips.filter { it.manuallyEdited == true }.forEach { next = StudioEditing.place(next, it) }
        return next
    }

    /**
     * Keeps existing palette entries and appends one entry with a random UUID for each new color
     * of a lit clip. It then fills only the palette IDs that clips lack, using the first entry for
     * each color.
     */
    fun bindPalette(p: StudioProgram): StudioProgram {
        val entries = p.json().optJSONArray("colorPalette")?.objects()?.toMutableList() ?: mutableListOf()
        val seen = entries.map { StudioColor.read(it.getJSONObject("color")) }.toMutableSet()
        p.clips.filter { it.brightness > 0 }.forEach { clip ->
            listOf(clip.color, clip.endColor).forEach {
                if (seen.add(it)) entries += JSONObject().put("id", UUID.randomUUID().toString()).put("color", it.json())
            }
        }
        // The first palette entry for a color wins.
        val identities = LinkedHashMap<StudioColor, String>()
        entries.forEach { identities.putIfAbsent(StudioColor.read(it.getJSONObject("color")), it.string("id")) }
        return p.changed { output ->
            output.put("colorPalette", jsonArray(entries))
            output.put("clips", jsonArray(p.clips.map { it.copy(colorPaletteID = it.colorPaletteID ?: identities[it.color], endColorPaletteID = it.endColorPaletteID ?: identities[it.endColor]).json() }))
        }
    }

    fun palette(color: StudioColor, count: Int): List<StudioColor> {
        val c = maxOf(color.r, color.g, color.b)
        val m = minOf(color.r, color.g, color.b)
        val d = c - m
        // A near-gray color (channel range under 0.03) or that exact warm white yields a one-color
        // palette.
        if (d < 0.03 || color == StudioColor.hex(0xFFF4DF)) return listOf(color)
        val n = count.coerceIn(1, 10)
        // Hue step shrinks with count: 5 colors give 0.07 / 2 = 0.035, 10 give 0.014.
        val distance = 0.07 / maxOf(2, n / 2)
        // Hue of the main color in [0, 1).
        val base = when (c) {
            // Kotlin's % keeps the sign, so this hue can be negative; the + 2.0 below brings it
            // back into [0, 1).
            color.r -> ((color.g - color.b) / d) % 6.0 / 6.0
            color.g -> ((color.b - color.r) / d + 2.0) / 6.0
            else -> ((color.r - color.g) / d + 4.0) / 6.0
        }
        // Alternate hues to either side of the base hue, then convert back to fully saturated RGB.
        return List(n) { index ->
            val hue = (base + (if (index == 0) 0.0 else ((index + 1) / 2) * if (index % 2 == 1) 1.0 else -1.0) * distance + 2.0) % 1.0
            // Standard hue-sector conversion at full saturation and value; mid rises or falls
            // within each sector.
            val sector = hue * 6.0
            val mid = 1 - kotlin.math.abs((sector % 2.0) - 1)
            when (sector.toInt()) {
                0 -> StudioColor(1.0, mid, 0.0)
                1 -> StudioColor(mid, 1.0, 0.0)
                2 -> StudioColor(0.0, 1.0, mid)
                3 -> StudioColor(0.0, mid, 1.0)
                4 -> StudioColor(mid, 0.0, 1.0)
                else -> StudioColor(1.0, 0.0, mid)
            }
        }
    }

    /**
     * Palettes over five colors advance one color per two phrases. Otherwise a loud fourth phrase
     * uses index 3, and the rest follow route. index % palette.size wraps, e.g. 3 colors, phrase
     * 6: route[3] = 2.
     */
    private fun shade(palette: List<StudioColor>, energy: List<Double>, low: Double, span: Double, phrase: Int): StudioColor {
        val route = listOf(0, 1, 0, 2, 0, 3, 1, 0, 2, 4)
        val index = if (palette.size > 5) phrase / 2 else if (((energy[phrase] - low) / span) > 0.8 && phrase % 4 == 3) 3 else route[(phrase / 2) % route.size]
        return palette[index % palette.size]
    }

    /**
     * Binary search for the first index whose value is at least time, or values.size when none is.
     */
    private fun lowerBound(values: List<Int>, time: Int): Int {
        var lower = 0
        var upper = values.size
        while (lower < upper) {
            val middle = (lower + upper) / 2
            if (values[middle] < time) lower = middle + 1 else upper = middle
        }
        return lower
    }

    /**
     * Greedily chooses phrase starts from event times, keeping each phrase between the complexity
     * minimum and maximum. Candidates score high for contrast and low for distance from the target
     * length. Prefix sums make each window average constant time.
     */
    private fun phrases(music: StudioMusicAnalysis, events: List<Int>, complexity: StudioComplexity): List<Int> {
        val envelope = music.envelope
        val sum = DoubleArray(envelope.size + 1)
        envelope.indices.forEach { sum[it + 1] = sum[it] + envelope[it] }
        fun average(start: Int, end: Int): Double {
            // Milliseconds become frame indices; negative times clamp to frame 0, and an empty
            // window averages 0.
            val first = (start / music.hop).coerceIn(0, envelope.size)
            val last = (end / music.hop).coerceIn(first, envelope.size)
            return if (last > first) (sum[last] - sum[first]) / (last - first) else 0.0
        }
        // How strongly loudness and harmony change across the given time.
        fun contrast(time: Int): Double {
            val before = average(time - 2_000, time)
            val after = average(time, time + 2_000)
            // Relative loudness change over 2 s either side; the 0.15 floor keeps quiet passages
            // from inflating it.
            var value = kotlin.math.abs(after - before) / maxOf(0.15, before, after)
            music.chroma?.takeIf { it.isNotEmpty() }?.let {
                val left = music.vector(time - 1_500, time)
                val right = music.vector(time, time + 1_500)
                val product = left.indices.sumOf { index -> left[index] * right[index] }
                val norm = sqrt(left.sumOf { it * it } * right.sumOf { it * it })
                // Adds the cosine distance of chroma vectors over 1.5 s either side, weighted 1.4.
                if (norm > 0.01) value += maxOf(0.0, 1 - product / norm) * 1.4
            }
            return value
        }
        // Without events, every 500 ms is a candidate.
        val candidates = if (events.isEmpty()) (0 until music.duration step 500).toList() else events
        val starts = mutableListOf(0)
        var current = 0
        while (music.duration - current > complexity.maximum) {
            // Lets a caller cancel long generation by interrupting the thread.
            if (Thread.currentThread().isInterrupted) throw InterruptedIOException("操作已取消")
            val earliest = current + complexity.minimum
            // latest leaves at least a minimum-length final phrase; an empty window stops the
            // search.
            val latest = minOf(current + complexity.maximum, music.duration - complexity.minimum)
            if (latest < earliest) break
            // Prefer high contrast, penalised by the distance from the target phrase length.
            val next = candidates.filter { it in earliest..latest }.maxByOrNull {
                // Each 1% of target-length distance costs 0.0065 contrast.
                contrast(it) - kotlin.math.abs(it - current - complexity.target).toDouble() * 0.65 / complexity.target
            } ?: minOf(latest, current + complexity.target)
            // Guards against a non-advancing start, which would loop forever.
            if (next <= current) break
            starts += next
            current = next
        }
        return starts
    }
}
