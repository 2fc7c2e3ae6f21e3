/*
 * Finds later passages whose pitch and onset profile resemble a chosen source range, then copies
 * the source's lighting clips onto those passages. find cuts source and target into beat-aligned
 * bins, each holding a normalized 12-tone pitch vector and an onset density. It aligns them with a
 * subsequence time-warping table and backtracks each good endpoint into anchor pairs. applying
 * takes those anchors and splits, rescales and places original clips into each target. portion,
 * outside and lowerBound are the range-trimming and search helpers they rely on.
 */
package com.belnefen.lightcontrol.studio

import java.io.InterruptedIOException
import java.util.UUID
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

internal object StudioRepeats {
    /**
     * One analysis slice: pitch is the summed chroma scaled to unit length, or all zeros when
     * silent, and onset is the onset count over two, capped at 1.
     */
    private data class Bin(
        val start: Int,
        val end: Int,
        val pitch: DoubleArray,
        val onset: Double,
    )

    /**
     * Reports progress in 0..1, once per source bin row, and throws InterruptedIOException when
     * the calling thread is interrupted. Returns at most 8 non-overlapping matches, ordered by
     * target start.
     */
    fun find(program: StudioProgram, source: StudioRange, progress: (Double) -> Unit = {}): List<StudioRepeat> {
        require(source.startMs >= 0 && source.endMs <= program.durationMs && source.duration in 2_000..60_000) {
            "请选择 2 至 60 秒、有旋律变化的片段。"
        }
        val analysis = StudioMusicAnalysis(program.json().optJSONObject("analysis") ?: error("请先关联本机音乐，再查找相似段落。"))
        val pitch = requireNotNull(analysis.chroma) { "请先重新分析本机音乐，再查找相似段落。" }
        // Beats are shifted from audio time to program time, and only those strictly inside the
        // program are kept, deduplicated and sorted for the bin edges.
        val beats = analysis.beats.map { it - program.sourceStartMs }.distinct().filter { it in 1..<program.durationMs }.sorted()
        val onsets = analysis.onsets.sorted()
        fun bins(range: StudioRange): List<Bin> {
            var edges = mutableListOf(range.startMs)
            // Edges keep a 150 ms margin from both range ends and at least 150 ms between each
            // other, so no bin is shorter than 150 ms unless the range itself is.
            beats.filter { it in range.startMs + 150..range.endMs - 150 }.forEach { if (it - edges.last() >= 150) edges += it }
            edges += range.endMs
            // Fewer than five edges means fewer than four bins, so the code falls back to a fixed
            // 250 ms grid with a final partial bin.
            if (edges.size < 5) edges = (range.startMs until range.endMs step 250).toMutableList().also { it += range.endMs }
            return edges.zipWithNext { start, end ->
                val hop = integer(analysis.features!!, "hopMs"); val total = pitch.size / 12
                val first = ((start + program.sourceStartMs) / hop).coerceIn(0, total)
                // last is forced past first, but both are clamped to the frame count. A bin beyond
                // the analysed audio then sums no frames and stays a zero vector, and the length
                // check below skips dividing it.
                val last = maxOf(first + 1, (end + program.sourceStartMs) / hop).coerceIn(first, total)
                val vector = DoubleArray(12)
                for (frame in first until last) for (tone in 0 until 12) vector[tone] += pitch[frame * 12 + tone]
                val length = sqrt(vector.sumOf { it * it })
                if (length > 1e-8) for (index in vector.indices) vector[index] /= length
                // Two lower bounds on the sorted onsets give the number of onsets in [start, end)
                // in audio time.
                val onset = (lowerBound(onsets, program.sourceStartMs + end) - lowerBound(onsets, program.sourceStartMs + start)).toDouble()
                Bin(start, end, vector, minOf(1.0, onset / 2.0))
            }
        }
        // Both pitch vectors are unit length or zero, so the dot product is the cosine. Identical
        // bins score 0, and orthogonal pitch with a full onset gap scores 0.88 + 0.12 = 1.0.
        fun distance(a: Bin, b: Bin): Float {
            val cosine = a.pitch.indices.sumOf { a.pitch[it] * b.pitch[it] }
            val spectral = 0.88 * maxOf(0.0, 1 - cosine) + abs(a.onset - b.onset) * 0.12
            return spectral.toFloat()
        }
        val sourceBins = bins(source); require(sourceBins.size >= 4) { "请选择 2 至 60 秒、有旋律变化的片段。" }
        // The source must have at least half its bins with a clear dominant tone (>0.4), and its
        // mean squared spread of pitch vectors around their average must exceed 0.035. This
        // rejects flat or drone-like selections.
        require(sourceBins.count { (it.pitch.maxOrNull() ?: 0.0) > 0.4 } >= sourceBins.size / 2 && sourceBins.let { bins ->
            val mean = DoubleArray(12).also { mean -> bins.forEach { bin -> for (tone in mean.indices) mean[tone] += bin.pitch[tone] / bins.size } }
            bins.sumOf { bin -> (0..11).sumOf { (bin.pitch[it] - mean[it]).pow(2) } } / bins.size
        } > 0.035) { "这一段的音高变化较少，请扩大选段，包含更完整的旋律。" }
        // A match shorter than 0.7 times the source is rejected later. If that much time does not
        // remain after the source, no match can exist.
        val minimum = source.endMs + source.duration * 7 / 10; if (minimum >= program.durationMs) return emptyList()
        val targetBins = bins(StudioRange(source.endMs, program.durationMs))
        // The lambda's return leaves find with an empty list, so too few target bins does not
        // throw.
        require(targetBins.size >= 3) { return emptyList() }
        require((sourceBins.size.toLong() + 1) * (targetBins.size + 1) <= 12_000_000) { "选段过密，请缩短查找范围。" }
        // Row 0 is all zero so an alignment may begin at any target bin. Every other cell starts
        // at infinity, and paths records the chosen move per cell.
        val columns = targetBins.size + 1; val costs = FloatArray((sourceBins.size + 1) * columns) { Float.POSITIVE_INFINITY }
        val paths = ByteArray(costs.size)
        (0..targetBins.size).forEach { costs[it] = 0f }
        // Time warping: path 1 steps both, 2 skips a target bin, 3 skips a source bin.
        for (sourceIndex in 1..sourceBins.size) {
            if (Thread.currentThread().isInterrupted) throw InterruptedIOException("操作已取消")
            for (targetIndex in 1..targetBins.size) {
                val local = distance(sourceBins[sourceIndex - 1], targetBins[targetIndex - 1])
                var value = costs[(sourceIndex - 1) * columns + targetIndex - 1] + local
                var path = 1
                if (targetIndex >= 2) {
                    // One source bin spans two target bins, charged the average of both distances
                    // plus a small penalty so plain diagonal steps win ties.
                    val skip = costs[(sourceIndex - 1) * columns + targetIndex - 2] + (local + distance(sourceBins[sourceIndex - 1], targetBins[targetIndex - 2])) / 2 + 0.012f
                    if (skip < value) {
                        value = skip; path = 2
                    }
                }
                if (sourceIndex >= 2) {
                    // Two source bins map onto one target bin, charged both distances plus the
                    // same penalty.
                    val skip = costs[(sourceIndex - 2) * columns + targetIndex - 1] + local + distance(sourceBins[sourceIndex - 2], targetBins[targetIndex - 1]) + 0.012f
                    if (skip < value) {
                        value = skip; path = 3
                    }
                }
                costs[sourceIndex * columns + targetIndex] = value; paths[sourceIndex * columns + targetIndex] = path.toByte()
            }
            progress(sourceIndex.toDouble() / sourceBins.size)
        }
        // Endpoints are kept when the average cost per source bin is below 0.23 and are tried
        // best-first. Earlier, better matches therefore claim their target span before overlapping
        // worse ones.
        val endpoints = (1..targetBins.size).filter { costs[sourceBins.size * columns + it] / sourceBins.size < 0.23f }
            .sortedBy { costs[sourceBins.size * columns + it] }
        val matches = mutableListOf<StudioRepeat>()
        for (end in endpoints) {
            if (Thread.currentThread().isInterrupted) throw InterruptedIOException("操作已取消")
            var sourceIndex = sourceBins.size; var targetIndex = end
            val anchors = mutableListOf(StudioAnchor(source.endMs, targetBins[end - 1].end))
            while (sourceIndex > 0 && targetIndex > 0) {
                val path = paths[sourceIndex * columns + targetIndex].toInt()
                // Moves are undone in the reverse of how they were scored. Each step lands on a
                // bin whose start becomes an anchor, so a two-bin jump leaves the skipped bin
                // unanchored.
                sourceIndex -= if (path == 3) 2 else 1; targetIndex -= if (path == 2) 2 else 1
                if (sourceIndex < 0 || targetIndex < 0) break
                anchors += StudioAnchor(sourceBins[sourceIndex].start, targetBins[targetIndex].start)
            }
            // Only paths that consume the whole source are kept. A path that runs out of target
            // bins first, or overshoots with a double step, is dropped.
            if (sourceIndex != 0 || anchors.isEmpty()) continue
            val target = StudioRange(anchors.last().targetMs, targetBins[end - 1].end)
            // For example, a 10 s source matched to a 12 s target gives 1.2, which is accepted,
            // while 15 s would give 1.5 and be skipped.
            val stretch = target.duration.toDouble() / source.duration
            if (stretch !in 0.7..1.4 || source.overlaps(target) || matches.any { it.target.overlaps(target) }) continue
            val ordered = anchors.reversed()
            if (ordered.zipWithNext().any { (left, right) ->
                    val ratio = (right.targetMs - left.targetMs).toDouble() / maxOf(1, right.sourceMs - left.sourceMs)
                    ratio !in 0.4..2.5
                }) continue
            matches += StudioRepeat(
                source = source,
                target = target,
                similarity = maxOf(0.0, 1 - costs[sourceBins.size * columns + end].toDouble() / sourceBins.size),
                anchors = ordered,
            )
            if (matches.size == 8) break
        }
        return matches.sortedBy { it.target.startMs }
    }

    /**
     * Matches are applied in target order. Clips are always read from the original program, so a
     * target never receives clips that an earlier match placed into the source.
     */
    fun applying(matches: List<StudioRepeat>, original: StudioProgram): StudioProgram {
        val blueprints = matches.sortedBy { it.target.startMs }
        var result = original
        for (index in blueprints.indices) {
            val match = blueprints[index]
            // Anchors must start and end at the corners of the two ranges and increase strictly on
            // both axes. That keeps every mapped piece in order inside the target.
            checkProgram(
                match.source.startMs >= 0 && match.source.endMs <= original.durationMs &&
                    match.target.startMs >= 0 && match.target.endMs <= original.durationMs &&
                    !match.source.overlaps(match.target) && match.anchors.size >= 2 &&
                    match.anchors.first() == StudioAnchor(match.source.startMs, match.target.startMs) &&
                    match.anchors.last() == StudioAnchor(match.source.endMs, match.target.endMs) &&
                    (index == 0 || !blueprints[index - 1].target.overlaps(match.target)) &&
                    match.anchors.zipWithNext().all { it.first.sourceMs < it.second.sourceMs && it.first.targetMs < it.second.targetMs },
            )
            // Existing clips are cut away from the target before the copies are added.
            val retained = outside(result.clips, match.target).toMutableList()
            original.clips.forEach { clip ->
                val start = maxOf(clip.startMs, match.source.startMs); val end = minOf(clip.endMs, match.source.endMs)
                if (end <= start) return@forEach
                // Each source clip is split at the interior anchors so every piece maps linearly
                // with its own ratio.
                val cuts = (listOf(start) + match.anchors.map { it.sourceMs }.filter { it in (start + 1)..<end } + end).zipWithNext()
                cuts.forEach { (cutStart, cutEnd) ->
                    val targetStart = match.mapped(cutStart); val targetEnd = match.mapped(cutEnd); if (targetEnd <= targetStart) return@forEach
                    val ratio = (targetEnd - targetStart).toDouble() / (cutEnd - cutStart)
                    val period = (clip.periodMs * ratio).roundToInt().coerceIn(100, 60_000)
                    val phaseElapsed = clip.phaseMs + cutStart - clip.startMs
                    val fadeCycle = clip.fadeCycleMs?.let { (it * ratio).roundToInt().coerceIn(100, 60_000) }
                    val phase = when {
                        // Cyclic effects keep their position within the cycle. For example, a 1000
                        // ms period, 2300 ms elapsed and a ratio of 1.2 give a 1200 ms period and
                        // phase 300 × 1200 / 1000 = 360.
                        clip.effect in listOf(StudioEffect.pulse, StudioEffect.breathe) ->
                            ((phaseElapsed % clip.periodMs).toDouble() * period / clip.periodMs).roundToInt()
                        clip.effect == StudioEffect.fade && clip.fadeCycleMs != null && fadeCycle != null ->
                            ((phaseElapsed % clip.fadeCycleMs).toDouble() * fadeCycle / clip.fadeCycleMs).roundToInt()
                        else -> (phaseElapsed * ratio).roundToInt().coerceIn(0, 3_600_000)
                    }
                    retained += clip.copy(
                        id = UUID.randomUUID().toString(),
                        startMs = targetStart,
                        durationMs = targetEnd - targetStart,
                        periodMs = period,
                        phaseMs = phase,
                        effectDurationMs = (clip.effectDurationMs * ratio).roundToInt().coerceIn(1, 3_600_000),
                        fadeCycleMs = fadeCycle,
                        transitionInMs = if (cutStart == clip.startMs && clip.effect != StudioEffect.pulse) clip.transitionInMs?.let { (it * ratio).roundToInt().coerceIn(0, 5_000) } else null,
                    )
                }
            }
            // Clips are sorted by start before being merged and written back into the program.
            result = result.withClips(StudioEditing.coalesced(retained.sortedBy { it.startMs }))
        }
        return result
    }

    /**
     * Trims each clip to the range and advances its phase by the trimmed lead so the effect
     * continues unchanged. The entry transition survives only when the clip's start is kept.
     */
    internal fun portion(clips: List<StudioClip>, range: StudioRange): List<StudioClip> = clips.mapNotNull { clip ->
        val start = maxOf(clip.startMs, range.startMs); val end = minOf(clip.endMs, range.endMs)
        if (end > start) clip.copy(
            startMs = start,
            durationMs = end - start,
            phaseMs = clip.phaseMs + start - clip.startMs,
            transitionInMs = clip.transitionInMs.takeIf { start == clip.startMs },
        ) else null
    }


    /**
     * Removes the range from every clip. A clip that spans the whole range yields a left part that
     * keeps its id and a right part with a new id, an advanced phase and no entry transition.
     */
    internal fun outside(clips: List<StudioClip>, range: StudioRange): List<StudioClip> = buildList {
        clips.forEach { clip ->
            if (clip.endMs <= range.startMs || clip.startMs >= range.endMs) { add(clip); return@forEach }
            if (clip.startMs < range.startMs) add(clip.copy(durationMs = range.startMs - clip.startMs))
            if (clip.endMs > range.endMs) add(
                clip.copy(
                    id = UUID.randomUUID().toString(), startMs = range.endMs, durationMs = clip.endMs - range.endMs,
                    phaseMs = clip.phaseMs + range.endMs - clip.startMs,
                    transitionInMs = null,
                ),
            )
        }
    }

    /**
     * Binary search on a sorted list that returns the index of the first value not below target,
     * or the size when there is none.
     */
    private fun lowerBound(values: List<Int>, target: Int): Int {
        var low = 0; var high = values.size
        while (low < high) { val mid = (low + high) / 2; if (values[mid] < target) low = mid + 1 else high = mid }
        return low
    }
}
