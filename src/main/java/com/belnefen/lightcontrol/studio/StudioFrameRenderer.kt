/*
 * Computes the light output for a moment of music from a program's clips, which must be sorted by
 * start time. frame shifts the music time by the program's light advance and binary-searches the
 * clip covering it. It then either crossfades two touching clips near their shared boundary or
 * asks render for a single clip. render turns one clip's effect into a colour and brightness,
 * using the program's light or audio curves for the music effect. Times outside the program or in
 * a gap between clips give StudioFrame.off.
 */
package com.belnefen.lightcontrol.studio

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.pow

object StudioFrameRenderer {
    /** Returns the colour and brightness at one point of the music. */
    fun frame(program: StudioProgram, musicMs: Int): StudioFrame {
        if (musicMs !in 0 until program.durationMs) return StudioFrame.off
        // A positive lightAdvanceMs samples the clips ahead of the music, so the lights lead the
        // sound. The shifted time must also stay inside the program.
        val performanceMs = (musicMs + program.lightAdvanceMs)
        if (performanceMs !in 0 until program.durationMs) return StudioFrame.off
        val clips = program.clips
        var low = 0
        var high = clips.size
        // Upper-bound search: low ends at the first clip starting after performanceMs. With starts
        // 0, 1000 and 2000 and performanceMs 1500, low becomes 2, so clip 1 is the candidate.
        while (low < high) {
            val middle = (low + high) / 2
            if (clips[middle].startMs <= performanceMs) low = middle + 1 else high = middle
        }
        if (low == 0 || clips[low - 1].endMs <= performanceMs) return StudioFrame.off
        val activeIndex = low - 1
        // Adjoining clips crossfade over a window centred on their shared boundary.
        for (index in activeIndex..(activeIndex + 1)) {
            if (index <= 0 || index >= clips.size) continue
            val outgoing = clips[index - 1]
            val incoming = clips[index]
            if (outgoing.endMs != incoming.startMs || incoming.effect == StudioEffect.pulse) continue
            // The window is the shortest of 5 s, either clip and the incoming transition; a null
            // or negative transition counts as none. For an incoming start of 10000 and
            // transitionInMs 2000, the window runs from 9000 until 11000, and at 9500 progress is
            // 0.25.
            val duration = minOf(5_000, outgoing.durationMs, incoming.durationMs, (incoming.transitionInMs ?: 0).coerceAtLeast(0))
            val startMs = incoming.startMs - duration / 2
            if (duration == 0 || performanceMs !in startMs until startMs + duration) continue
            // Sample each clip on its own timeline, then crossfade their outputs.
            val before = render(outgoing, minOf(performanceMs, outgoing.endMs - 1), program)
            val after = render(incoming, maxOf(performanceMs, incoming.startMs), program)
            val progress = (performanceMs - startMs).toDouble() / duration
            val brightness = before.brightness * (1.0 - progress) + after.brightness * progress
            // Returning off at zero also keeps the colour weight below from dividing by zero. The
            // colour leans toward incoming in proportion to its share of the blended brightness.
            if (brightness <= 0.0) return StudioFrame.off
            return StudioFrame(
                before.color.mix(after.color, after.brightness * progress / brightness),
                brightness,
            )
        }
        return render(clips[activeIndex], performanceMs, program)
    }

    /** Renders one clip at time [t]; with a minimum brightness the effect only moves the brightness between minimum and full. */
    private fun render(c: StudioClip, t: Int, p: StudioProgram): StudioFrame {
        // phaseMs shifts where the cycle starts. period is the elapsed fraction of the current
        // cycle.
        val localMs = t - c.startMs + c.phaseMs
        val period = (localMs % c.periodMs).toDouble() / c.periodMs.toDouble()
        val minimum = c.minimumBrightness
        if (minimum != null && c.effect != StudioEffect.solid) {
            val level = when (c.effect) {
                StudioEffect.solid -> 1.0
                // With a cycle, the level is a triangle that is 1 at each cycle start and 0 at
                // mid-cycle. Without one, it falls linearly from 1 to 0 over effectDurationMs.
                StudioEffect.fade -> c.fadeCycleMs?.let {
                    abs(1 - 2 * (localMs % it).toDouble() / it.toDouble())
                } ?: (1.0 - (localMs.toDouble() / c.effectDurationMs).coerceIn(0.0, 1.0))
                StudioEffect.breathe -> (1 + cos(PI * 2.0 * period)) / 2
                StudioEffect.pulse -> if (period < 0.5) 1.0 else 0.0
                StudioEffect.music -> p.dynamicLightCurve?.level(t) ?: p.lightCurve?.level(t) ?: p.audioLevel(t)
            }
            // The level is clamped first, so the result stays between minimum and full. For
            // example, minimum 0.2, brightness 1.0 and level 0.5 give 0.6.
            val brightness = minimum + (c.brightness - minimum) * level.coerceIn(0.0, 1.0)
            if (brightness <= 0.0) return StudioFrame.off
            return StudioFrame(if (c.effect == StudioEffect.music) c.color else c.endColor.mix(c.color, level), brightness)
        }
        return when (c.effect) {
            StudioEffect.solid -> StudioFrame(c.color, c.brightness)
            StudioEffect.fade -> StudioFrame(
                c.color.mix(
                    c.endColor,
                    c.fadeCycleMs?.let {
                        // The mix amount rises from 0 at cycle start to 1 at mid-cycle, then falls
                        // again. Without a cycle it is elapsed time over effectDurationMs,
                        // unclamped.
                        val triangle = 1.0 - abs(1.0 - 2.0 * (localMs % it).toDouble() / it.toDouble())
                        triangle
                    } ?: (localMs.toDouble() / c.effectDurationMs.toDouble()),
                ),
                c.brightness,
            )
            StudioEffect.breathe -> {
                // Brightness runs from 25% at the cycle start to 100% at mid-cycle.
                val pulse = (1 - cos(PI * 2.0 * period)) / 2.0
                StudioFrame(c.color, c.brightness * (0.25 + pulse * 0.75))
            }
            // Each cycle starts at full brightness and decays quadratically toward 18%. At half a
            // cycle it is 0.18 + 0.82 × 0.25 = 0.385.
            StudioEffect.pulse -> StudioFrame(c.color, c.brightness * (0.18 + 0.82 * (maxOf(0.0, 1.0 - period).pow(2))))
            StudioEffect.music -> {
                // Unlike the minimum-brightness path, this path does not consult the dynamic light
                // curve.
                val envelope = p.lightCurve?.level(t) ?: p.audioLevel(t)
                if (envelope <= 0.0) StudioFrame.off else StudioFrame(c.color, c.brightness * envelope)
            }
        }
    }
}
