/*
 * Turns one frame of audio analysis from a RhythmRenderContext into 24 LED colors, with a separate
 * formula for each LightRhythmStripAlgorithmKind. Most kinds derive brightness from energy,
 * transient and the low, mid and high band levels, then scale and blend the palette's primary,
 * secondary and accent colors. Hue serves as a moving phase that drives sweeps, chases, comets and
 * noise. The only state kept between calls is the ScrollEnergy trail, which reset clears. Many
 * kinds finish with head, which lifts LED 0 when it is dimmer than a level taken from energy and
 * transient.
 */
package com.belnefen.lightcontrol.ui.screens.light

import com.belnefen.lightcontrol.protocol.LightRgbColor
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

class LightRhythmRenderer {
    /**
     * ScrollEnergy history with the newest frame at index 0, always 24 entries. It survives across
     * render calls and kind switches, so returning to ScrollEnergy resumes the old trail unless
     * reset runs first.
     */
    private var scroll =
        List(24) { LightRgbColor(0, 0, 0) }

    fun reset() {
        scroll =
            List(24) { LightRgbColor(0, 0, 0) }
    }

    /**
     * Each call builds a new list, except ScrollEnergy, which returns the stored scroll list
     * itself.
     */
    fun render(
        kind: LightRhythmStripAlgorithmKind,
        c: RhythmRenderContext,
    ): List<LightRgbColor> {
        val p = c.colors.primary
        val s = c.colors.secondary
        val a = c.colors.accent
        val e = c.energy
        val t = c.transient
        return when (kind) {
            LightRhythmStripAlgorithmKind.AgcPulse ->
                fill(rhythmScale(rhythmBlend(p, a, e.pow(1.8)), 0.04 + e * 0.96))

            LightRhythmStripAlgorithmKind.VuMeter ->
                List(24) { i ->
                    if (i >= max(1, (e * 24).roundToInt())) {
                        LightRgbColor(0, 0, 0)
                    } else {
                        // Brightness tapers from 1 at LED 0 toward a 0.12 floor, times e. For
                        // example, i=11 gives max(.12, 1-11/23≈0.52)*e.
                        rhythmScale(
                            rhythmBlend(p, a, e),
                            max(.12, 1 - i.toDouble() / 23) * e,
                        )
                    }
                }

            LightRhythmStripAlgorithmKind.PeakStrobe ->
                fill(rhythmMax(rhythmScale(p, e * .72), rhythmScale(a, t)))

            LightRhythmStripAlgorithmKind.BeatFlash ->
                fill(rhythmScale(if (c.beat) a else p, max(e.pow(1.25) * .76, t)))

            LightRhythmStripAlgorithmKind.BassKick -> {
                // Isolates bass by boosting low and subtracting a penalty from the louder of mid
                // and high. With low=0.6, mid=0.3 and high=0.5, k = 0.81-0.17 = 0.64.
                val k = (c.low * 1.35 - max(c.mid, c.high) * .34).coerceIn(0.0, 1.0)
                fill(rhythmScale(rhythmBlend(p, a, k), max(max(e * .36, k), t * .88)))
            }

            LightRhythmStripAlgorithmKind.SpectrumBands ->
                List(24) { i ->
                    val position = i.toDouble() / 23
                    // Position thresholds split the strip into thirds: LEDs 0..7 follow low, 8..15
                    // follow mid and 16..23 follow high.
                    val value = when {
                        position < .34 -> c.low
                        position < .68 -> c.mid
                        else -> c.high
                    }
                    rhythmScale(
                        gradient(c.hue, c, position),
                        max(e * .18, value),
                    )
                }

            LightRhythmStripAlgorithmKind.ScrollEnergy -> {
                // Prepends the new frame and drops anything past 24 entries. It then rescales
                // every entry by 0.92, so each color dims again on every frame it survives, the
                // new head included.
                scroll =
                    (
                        listOf(
                            rhythmScale(
                                gradient(c.hue, c, c.hue),
                                max(e, t),
                            ),
                        ) + scroll
                    )
                        .take(24)
                        .map {
                            rhythmScale(it, .92)
                        }
                scroll
            }

            LightRhythmStripAlgorithmKind.CenterBurst ->
                List(24) { i ->
                    val center =
                        max(.5, e * 23 / 2.0)
                    // The ring is brightest at the strip middle (11.5) and reaches 0 at distance
                    // center, which grows with e. At e=0, center=0.5, so even LEDs 11 and 12 get
                    // 0. At e=1, center=11.5, and only the ends reach 0.
                    val ring =
                        (
                            1 -
                                abs(
                                    i -
                                        23 /
                                        2.0,
                                ) / center
                        ).coerceIn(0.0, 1.0)
                    // Only LED 0 receives this transient-driven core, independent of the ring.
                    val core = if (i == 0) max(e * .52, t * .9) else 0.0
                    rhythmScale(
                        rhythmBlend(p, a, t),
                        max(ring, core),
                    )
                }

            LightRhythmStripAlgorithmKind.ColorCycle ->
                fill(
                    rhythmScale(
                        gradient(c.hue, c, c.hue),
                        max(.05, e.pow(.55)),
                    ),
                )

            LightRhythmStripAlgorithmKind.QuietBoost -> {
                // The 0.42 exponent lifts quiet input sharply; for example, e=0.1 gives about
                // 0.38. Secondary is dimmed to 0.45 before being blended toward accent.
                val boost = (e.pow(.42) + t * .20).coerceIn(0.0, 1.0)
                fill(
                    rhythmScale(
                        rhythmBlend(
                            rhythmScale(s, .45),
                            a,
                            boost * .66,
                        ),
                        boost,
                    ),
                )
            }

            LightRhythmStripAlgorithmKind.FireFlicker ->
                List(24) { i ->
                    val v = (
                        .86 * e +
                            .28 * c.low +
                            .34 * c.wave(i, 17.0) +
                            .20 * c.wave(i, 41.0)
                        ).coerceIn(0.0, 1.0)
                    // v mixes energy, bass and two per-LED noise terms at different speeds,
                    // clamped to [0,1]. It picks the heat color and also sets its brightness.
                    rhythmScale(c.colors.heat(v), v)
                }.head(e, t, c.colors.heat(.85))

            LightRhythmStripAlgorithmKind.GlitterPop ->
                List(24) { i ->
                    val sparkle = c.wave(i, 57.0)
                    // Noise at or below 0.72 contributes nothing, leaving just the 0.20*e base
                    // glow.
                    val spark = if (sparkle > .72) sparkle else 0.0
                    rhythmScale(
                        rhythmBlend(p, a, spark),
                        (.20 * e + max(t, e) * spark).coerceIn(0.0, 1.0),
                    )
                }.head(e, t, a)

            LightRhythmStripAlgorithmKind.RainbowBass ->
                List(24) { i ->
                    val position = i.toDouble() / 23
                    rhythmScale(
                        gradient(c.hue, c, position),
                        (.35 * e + c.low * .80 + t * .40).coerceIn(
                            0.0,
                            1.0,
                        ),
                    )
                }.head(e, t, gradient(c.hue, c, 0.0))

            LightRhythmStripAlgorithmKind.WhiteSpark ->
                fill(rhythmScale(a, (e.pow(1.55) + t).coerceIn(0.0, 1.0))).head(
                    e,
                    t,
                    a,
                )

            // Head position follows hue, wrapping with %24. Hue 0.5 gives LED 12, and hue near 1
            // rounds to 24, which wraps to 0.
            LightRhythmStripAlgorithmKind.PurpleComet ->
                comet(
                    p,
                    a,
                    t,
                    e,
                    (c.hue * 24).roundToInt() %
                        24,
                ).head(e, t, p)

            // Mirrors the PurpleComet position, so this comet runs the other way; hue 0.5 puts the
            // head at LED 11.
            LightRhythmStripAlgorithmKind.ReverseComet ->
                comet(
                    s,
                    a,
                    t,
                    e,
                    23 -
                        (c.hue * 24).roundToInt() %
                        24,
                ).head(e, t, s)

            LightRhythmStripAlgorithmKind.DualSweep ->
                List(24) { i ->
                    val edge =
                        min(
                            abs(i - c.hue * 23),
                            abs(i - (23 - c.hue * 23)),
                        )
                    // Two spots move toward each other from opposite ends as hue rises. Each fades
                    // to 0 at 4 LEDs from its center, and edge is the distance to the nearer spot.
                    val ring = (1 - edge / 4).coerceIn(0.0, 1.0)
                    rhythmScale(
                        rhythmBlend(p, a, t),
                        ring * max(e, t),
                    )
                }.head(e, t, a)

            // The hue sine swings the energy multiplier between 0.45 and 1.0, while transient adds
            // up to 0.45 on top.
            LightRhythmStripAlgorithmKind.BreathingBeat ->
                fill(
                    rhythmScale(
                        s,
                        (
                            ((.5 + .5 * sin(Math.PI * 2 * c.hue)) * .55 + .45) *
                                e +
                                t * .45
                            ).coerceIn(0.0, 1.0),
                    ),
                ).head(e, t, s)

            LightRhythmStripAlgorithmKind.Heartbeat -> {
                val lub = max(t, e.pow(2.2))
                // The second, weaker thump appears only once lub passes 0.32. For example, lub=0.8
                // gives dub=0.264, and the sum is clamped to 1.0.
                val dub = max(0.0, lub - .32) * .55
                fill(rhythmScale(p, (lub + dub).coerceIn(0.0, 1.0))).head(e, t, p)
            }

            LightRhythmStripAlgorithmKind.Ripple ->
                List(24) { i ->
                    val distance = abs(i - c.hue * 23)
                    // The ring radius is e*8 LEDs around a hue-driven center. LEDs within 2.3 of
                    // that radius glow; for example, e=0.5 lights those about 4 LEDs out.
                    val ring =
                        (1 - abs(distance - e * 8) / 2.3).coerceIn(0.0, 1.0)
                    rhythmScale(
                        rhythmBlend(rhythmScale(s, .45), a, ring),
                        max(e * .22, ring * max(e, t)),
                    )
                }.head(e, t, a)

            LightRhythmStripAlgorithmKind.Chase -> {
                // Multiplying by 48 makes the dot lap the strip twice per hue cycle. Its glow
                // fades to 0 at 5 LEDs and does not wrap past the strip ends.
                val center =
                    (c.hue * 48).roundToInt() %
                        24
                List(24) { i ->
                    val edge = abs(i - center)
                    val dot =
                        (1 - edge / 5.0).coerceIn(0.0, 1.0)
                    rhythmScale(
                        gradient(c.hue, c, i.toDouble() / 23),
                        dot * max(e, t * .8),
                    )
                }.head(e, t, gradient(c.hue, c, 0.0))
            }

            LightRhythmStripAlgorithmKind.TheaterChase -> {
                // Every third LED is lit. The offset steps through 0, 1 and 2, advancing once per
                // 1/18 of hue, which shifts the pattern along the strip.
                val offset = (c.hue * 18).toInt() % 3
                List(24) { i ->
                    rhythmScale(
                        rhythmBlend(p, a, t),
                        if ((i + offset) % 3 == 0) {
                            max(e, t)
                        } else {
                            e * .06
                        },
                    )
                }.head(e, t, a)
            }

            LightRhythmStripAlgorithmKind.LavaLamp ->
                List(24) { i ->
                    val m =
                        .5 *
                            (
                                c.wave(i, 7.0) +
                                    c.wave(i, 13.0)
                                )
                    // m averages two slow noise values and blends primary toward secondary.
                    // Brightness keeps a 0.24*e floor plus a mid-band lift.
                    rhythmScale(
                        rhythmBlend(p, s, m),
                        ((.82 * m + .24) * e + c.mid * .24).coerceIn(0.0, 1.0),
                    )
                }.head(e, t, s)

            LightRhythmStripAlgorithmKind.Confetti ->
                List(24) { i ->
                    val n = c.wave(i, 83.0)
                    // The 0.137 spacing scatters gradient colors along the strip. Only noise above
                    // 0.62 pops; every other LED glows at 8% of e.
                    rhythmScale(
                        gradient(c.hue, c, i * .137),
                        if (n > .62) n * max(e, t)
                        else e * .08,
                    )
                }.head(e, t, gradient(c.hue, c, 0.0))

            LightRhythmStripAlgorithmKind.PlasmaWave ->
                List(24) { i ->
                    val w = .5 + .25 * (sin(i * .62 + c.hue * 9) + sin(i * .27 - c.hue * 17))
                    rhythmScale(
                        gradient(c.hue, c, w),
                        ((w + .18) * e + .3 * t).coerceIn(0.0, 1.0),
                    )
                }.head(e, t, gradient(c.hue, c, 0.0))

            LightRhythmStripAlgorithmKind.LowMidHighFlash -> {
                // Each band scales its own palette color, and the three results are merged with
                // rhythmMax.
                val bank =
                    rhythmMax(
                        rhythmMax(
                            rhythmScale(p, c.low),
                            rhythmScale(s, c.mid),
                        ),
                        rhythmScale(a, c.high),
                    )
                // Brightness never drops below the bank's own brightness, so a strong band still
                // shows when overall energy is low.
                fill(rhythmScale(bank, max(e, bank.rhythmBrightness))).head(
                    e,
                    t,
                    bank,
                )
            }

            LightRhythmStripAlgorithmKind.HighHatSpark -> {
                // hat amplifies the high band by 1.45. Only LEDs whose noise exceeds 0.66 spark;
                // the rest keep a 10% energy glow.
                val hat = (c.high * 1.45 + t * .25).coerceIn(0.0, 1.0)
                List(24) { i ->
                    val grain = c.wave(i, 101.0)
                    rhythmScale(
                        a,
                        max(
                            e * .1,
                            if (grain > .66) {
                                hat * grain
                            } else {
                                0.0
                            },
                        ),
                    )
                }.head(e, t, a)
            }

            LightRhythmStripAlgorithmKind.BassToWhite -> {
                // white serves both as the blend weight toward accent and as the brightness, so
                // strong bass pushes the strip toward a bright accent.
                val white = (c.low * 1.25 + .70 * t).coerceIn(0.0, 1.0)
                fill(rhythmScale(rhythmBlend(p, a, white), white)).head(e, t, a)
            }

            // The gradient phase is 0.16*hue rather than hue, so colors drift slowly. The wave
            // speed of 5 also keeps per-LED noise slow.
            LightRhythmStripAlgorithmKind.SoftAurora ->
                List(24) { i ->
                    rhythmScale(
                        gradient(
                            c.hue,
                            c,
                            i.toDouble() / 23,
                            .16 * c.hue,
                        ),
                        ((c.wave(i, 5.0) * .58 + .22) * e + t * .18).coerceIn(
                            0.0,
                            1.0,
                        ),
                    )
                }.head(e, t, gradient(c.hue, c, .48))

            // Acts as a gate: the strip is black unless signal exceeds 0.05 or transient exceeds
            // 0.55.
            LightRhythmStripAlgorithmKind.HardCut ->
                fill(
                    rhythmScale(
                        if (c.beat) a else p,
                        if (c.signal > .05 || t > .55) {
                            max(e, t)
                        } else {
                            0.0
                        },
                    ),
                )
        }
    }

    private fun fill(color: LightRgbColor): List<LightRgbColor> =
        List(24) { color }

    // Pseudo-random value in [0, 1) per LED index, varying with the hue phase.
    private fun RhythmRenderContext.wave(
        index: Int,
        speed: Double,
    ): Double {
        // The large multiplier spreads the sine output so its fractional part jumps between
        // neighboring indices and hue steps.
        val value = sin(index * 12.9898 + hue * speed) * 43758.5453
        // Subtracting the floor keeps the fractional part, which stays in [0,1) even when value is
        // negative.
        return value - floor(value)
    }

    /**
     * hue is used only as the default phase; position and phase are passed on to the palette's
     * gradient.
     */
    private fun gradient(
        hue: Double,
        c: RhythmRenderContext,
        position: Double,
        phase: Double = hue,
    ): LightRgbColor = c.colors.gradient(position, phase)

    // Keeps the first LED at least as bright as the current energy/transient level.
    private fun List<LightRgbColor>.head(
        energy: Double,
        transient: Double,
        color: LightRgbColor,
    ): List<LightRgbColor> {
        // With energy 0.5 and transient 0.2, v = max(0.21, 0.144) = 0.21.
        val v = max(0.42 * energy, 0.72 * transient)
            .coerceIn(0.0, 1.0)
        // Returns the same list when LED 0 is already bright enough; otherwise it returns a copy
        // with LED 0 merged with color at level v. first() throws on an empty list, but every
        // caller passes 24 entries.
        return if (first().rhythmBrightness < v) {
            toMutableList().also {
                it[0] = rhythmMax(it[0], rhythmScale(color, v))
            }
        } else {
            this
        }
    }

    private fun comet(
        color: LightRgbColor,
        accent: LightRgbColor,
        transient: Double,
        energy: Double,
        head: Int,
    ) = List(24) { i ->
        val direct = abs(i - head)
        // Distance wraps around the strip ends, so the tail continues from LED 23 into LED 0. For
        // example, head 1 and i 22 give direct 21 and distance 3.
        val distance =
            min(direct, 24 - direct)
        // The tail fades linearly from full at the head to 0 at 7 LEDs away.
        val tail = (1 - distance / 7.0).coerceIn(0.0, 1.0)
        rhythmScale(
            rhythmBlend(color, accent, .55 * transient),
            tail * max(energy, .86 * transient),
        )
    }
}
