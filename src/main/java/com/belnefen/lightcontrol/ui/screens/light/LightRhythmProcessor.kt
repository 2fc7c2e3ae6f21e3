/*
 * Turns one audio measurement per call (level, peak and spectrum bars) into a strip frame, keeping
 * adaptive state between calls, so one instance should serve one stream with rising `now`. Each
 * call first sets an input gain from raw loudness. For the first 0.7 after the first call it only
 * learns the noise floor and returns black. After that it adapts sensitivity and auto gain, builds
 * an envelope, band levels and a beat flash for the renderer, then dims the rendered colors under
 * a loudness-dependent ceiling.
 */
package com.belnefen.lightcontrol.ui.screens.light

import com.belnefen.lightcontrol.protocol.LightRgbColor
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

internal class LightRhythmProcessor {
    private var noiseFloor: Double = 0.012
    private var average: Double = 0.012
    /**
     * Decays by 0.955 per call but is never below noiseFloor + 0.045, which keeps the range used
     * for scaling at least that wide.
     */
    private var recentPeak: Double = 0.057
    private var inputGain: Double = 1.0
    private var agcGain: Double = 1.0
    private var sensitivity: Double = 1.65
    private var envelope: Double = 0.0
    private var flash: Double = 0.0
    private var loudHold: Double = 0.0
    private var rawLoudHold: Double = 0.0
    /**
     * Negative infinity lets the first qualifying frame always count as a beat.
     */
    private var lastBeat: Double = Double.NEGATIVE_INFINITY
    private var lastFrame: Double = 0.0
    private var hue: Double = 0.76
    /**
     * Null until the first call; the calibration window is measured from this value.
     */
    private var resetAt: Double? = null
    private var lastKind: LightRhythmStripAlgorithmKind? = null
    private val renderer: LightRhythmRenderer = LightRhythmRenderer()

    fun process(kind: LightRhythmStripAlgorithmKind, rawLevel: Double, rawPeak: Double, bars: List<Double>, colors: LightRhythmColorConfig, now: Double): RhythmFrame {
        if (resetAt == null) {
            resetAt = now
            lastFrame = now
        }
        // A new kind restarts the renderer and clears the flash, so one pattern's beat decay does
        // not leak into the next.
        if (lastKind != kind) {
            flash = 0.0
            lastFrame = now
            renderer.reset()
            lastKind = kind
        }
        val raw = rawLevel.coerceIn(0.0, 1.0)
        val rawP = rawPeak.coerceIn(0.0, 1.0)
        // Example: raw 0.6 and peak 0.5 give max(1.2, 0.69) = 1.2, so rawExcess = 0.2 / 0.72 ≈
        // 0.28 and gainTarget = 1 / 1.2^1.45 ≈ 0.77.
        val rawPressure = max(raw / 0.5, rawP / 0.72)
        val rawExcess = ((rawPressure - 1.0) / 0.72).coerceIn(0.0, 1.0)
        rawLoudHold = max(rawExcess, rawLoudHold * 0.94)
        val gainTarget = when {
            rawPressure > 1.0 -> (1.0 / rawPressure.pow(1.45)).coerceIn(0.18, 1.0)
            // In this moderately loud band the gain is held where it is, and only clearly quieter
            // input lets it recover toward 1.0.
            raw >= 0.31 || rawP >= 0.44639999999999996 -> inputGain
            else -> 1.0
        }
        // Gain falls fast (68% of the gap per call) but recovers slowly (3.5%). In the example
        // above it drops from 1.0 to about 0.84 in one call.
        inputGain += (gainTarget - inputGain) * (if (gainTarget < inputGain) 0.68 else 0.035)
        inputGain = inputGain.coerceIn(0.18, 1.0)
        val level = (raw * inputGain).coerceIn(0.0, 1.0)
        val peak = (rawP * inputGain).coerceIn(0.0, 1.0)
        val inputBars = bars.map { value -> (value * inputGain).coerceIn(0.0, 1.0) }
        val elapsed = now - resetAt!!

        // During calibration the floor is kept between 0.012 and 0.22. The frame has 24 black
        // pixels, zeroed bars and a fixed status text.
        if (elapsed < 0.7) {
            noiseFloor = min(0.22, max(0.012, noiseFloor * 0.78 + level * 0.22))
            average = max(noiseFloor, average * 0.72 + level * 0.28)
            recentPeak = max(max(recentPeak * 0.955, level), noiseFloor + 0.045)
            return RhythmFrame(List(24) { LightRgbColor(0, 0, 0) }, 0.0, 0.0, bars.map { 0.0 }, sensitivity, inputGain, "校准环境音")
        }

        // The floor moves 1% per call toward the level, but that target is capped at floor +
        // 0.012, so silence pulls it down while loud sound barely lifts it.
        noiseFloor += (min(level, noiseFloor + 0.012) - noiseFloor) * 0.01
        noiseFloor = noiseFloor.coerceIn(0.004, 0.38)
        average += (level - average) * 0.06
        recentPeak = max(max(level, recentPeak * 0.955), noiseFloor + 0.045)

        // A higher sensitivity shrinks both margins, so the gate sits closer to the noise floor.
        val floorAwareGate = max(noiseFloor + 0.018 / max(0.7, sensitivity * 1.35), noiseFloor * (1.04 + 0.18 / max(0.6, sensitivity)))
        val signal = max(0.0, level - floorAwareGate)
        val range = max(0.045, recentPeak - floorAwareGate)
        val loudInstant = max(signal / 0.42, max(0.0, peak - floorAwareGate) / 0.74).coerceIn(0.0, 1.0)
        loudHold = max(loudInstant, loudHold * 0.90)
        val safetyLoudness = max(rawExcess, rawLoudHold * 0.96)
        val loudness = max(max(loudInstant, loudHold * 0.92), rawLoudHold * 0.96)
        val signalStrength = max(signal, max(0.0, peak - floorAwareGate) * 0.52)

        val effectiveTarget: Double
        val effectiveRate: Double
        // With no usable signal, sensitivity drifts to 3.8 in very quiet rooms, otherwise to 1.65.
        if (signalStrength < 0.004) {
            val veryQuiet = noiseFloor <= 0.020 && level <= 0.030 && peak <= 0.045 && loudness <= 0.080
            effectiveTarget = if (veryQuiet) 3.8 else 1.65
            effectiveRate = if (veryQuiet) 0.14 else 0.06
        } else {
            // Example: strength 0.1 and range 0.16 give 1.5 × (1.08 − 0.17) ≈ 1.37. Lowering moves
            // at 0.38 per call; raising is slower and slows further as loudness grows.
            effectiveTarget = (0.15 / max(signalStrength, 0.010) * (1.08 - (range / 0.32).coerceIn(0.0, 1.0) * 0.34)).coerceIn(0.7, 3.8)
            effectiveRate = when {
                effectiveTarget > sensitivity -> (1.0 - loudness * 0.86) * 0.09
                else -> 0.38
            }
        }
        sensitivity += (effectiveTarget - sensitivity) * effectiveRate
        sensitivity = sensitivity.coerceIn(0.70, 3.8)

        val appSensitivityLift = (sensitivity / 1.35).pow(1.55)
        val dynamic = (signal / range * appSensitivityLift).coerceIn(0.0, 1.0)
        // The update rates are below 1 and the target is clamped, so agcGain stays within 0.65 to
        // 9.5.
        val autoGainTarget = ((0.58 + sensitivity * 0.16) / max(range, 0.035)).coerceIn(0.65, 9.5)
        agcGain += (autoGainTarget - agcGain) * (if (autoGainTarget > agcGain) 0.45 else 0.035)
        val peakDynamic = ((peak - floorAwareGate - 0.010 / max(0.8, sensitivity)) / max(0.05, range * 1.25) * appSensitivityLift).coerceIn(0.0, 1.0)
        val sensitivityLift = if (signal > 0.0) max(0.0, appSensitivityLift - 1.0) * 0.07 else 0.0
        val linearRaw = (agcGain * dynamic * 0.42 + peakDynamic * 0.34 + sensitivityLift).pow(0.62).coerceIn(0.0, 1.0)
        // The peak above the gate caps the energy: the cap is at least 0.30 and at most 0.98.
        val linearEnergy = min(linearRaw, max(0.0, peak - floorAwareGate).div(0.16).coerceIn(0.0, 1.0) * 0.68 + 0.30)
        val bodyGain = 1.0 - loudness * 0.52
        val mappingCeiling = 0.46 + 0.32 * bodyGain
        val raisedEnergy = softLimit(linearEnergy * (0.76 + 0.24 * bodyGain), mappingCeiling)
        envelope += (if (raisedEnergy > envelope) 0.88 else 0.58) * (raisedEnergy - envelope)

        val visualBars = visualBars(inputBars, safetyLoudness)
        // Example: 10 bars give one = 3 and two = 6, so bass uses bars 0–2, mid uses 3–5 and
        // treble uses 6–9. With 2 bars the treble list is empty and reads as 0.
        val one = max(1, visualBars.size / 3)
        val two = max(one + 1, visualBars.size * 2 / 3)
        val bass = processBand(bodyGain, visualBars.take(one))
        val mid = processBand(bodyGain, visualBars.drop(one).take(two - one))
        val treble = processBand(bodyGain, visualBars.drop(two))
        val attack = max(level / max(average, 0.012), (bass + 0.08) / max((mid + treble) * 0.5 + 0.08, 0.05))
        // A beat needs a sharp rise over the running average or a bass lead, enough energy, and at
        // least 0.16 since the last beat.
        val beat = attack > 1.34 && linearEnergy > 0.22 && now - lastBeat >= 0.16
        if (beat) {
            flash = 1.0
            lastBeat = now
        } else {
            flash *= 0.72
        }

        // Clamping dt keeps a long pause from jumping the hue. For example, envelope 0.5 and dt
        // 0.05 advance it by 0.0145.
        val dt = (now - lastFrame).coerceIn(0.016, 0.200)
        lastFrame = now
        hue = (hue + dt * (0.08 + envelope * 0.42)) % 1.0
        val context = RhythmRenderContext(
            energy = envelope,
            transient = flash * (0.38 + bodyGain * 0.62),
            signal = signal,
            low = bass,
            mid = mid,
            high = treble,
            hue = hue,
            colors = colors,
            beat = beat
        )
        // The ceiling is 1.0 at zero loudness, so no scaling happens, and 0.55 at full loudness.
        val appCeiling = 0.55 + (1.0 - 0.55) * (1.0 - safetyLoudness)
        val colors = renderer.render(kind, context).map { color ->
            if (appCeiling < 0.995 && color.rhythmBrightness > appCeiling) {
                color.rhythmScale(appCeiling / max(color.rhythmBrightness, 0.001))
            } else {
                color
            }
        }
        // The status percentage uses the larger of the first pixel's brightness and the envelope.
        val brightness = max(colors.first().rhythmBrightness, envelope)
        return RhythmFrame(
            pixels = colors,
            intensity = brightness,
            signal = signal,
            bars = visualBars,
            sensitivity = sensitivity,
            inputGain = inputGain,
            status = "${kind.title} ${(brightness * 100).toInt()}%"
        )
    }

    /**
     * An empty band averages to 0. The exponent 1.08 slightly suppresses weak bands.
     */
    private fun processBand(bodyGain: Double, bins: List<Double>): Double {
        val average = if (bins.isNotEmpty()) bins.average() else 0.0
        return (average * (0.66 * bodyGain + 0.34)).coerceIn(0.0, 1.0).pow(1.08)
    }

    /**
     * Values above the ceiling approach at most ceiling + 0.34 × (1 − ceiling). Example: 0.9 with
     * ceiling 0.6 gives overhead 0.75 and a result of about 0.70.
     */
    private fun softLimit(value: Double, ceiling: Double): Double {
        val protectedValue = value.coerceIn(0.0, 1.0)
        val protectedCeiling = ceiling.coerceIn(0.35, 0.92)
        if (protectedValue <= protectedCeiling) return protectedValue
        val overhead = (protectedValue - protectedCeiling) / max(0.001, 1.0 - protectedCeiling)
        return protectedCeiling + (1.0 - protectedCeiling) * (1.0 - exp(-overhead * 1.8)) * 0.34
    }

    /**
     * Empty or all-zero bars are returned unchanged. When loud and the bars differ enough, each
     * bar is remapped by its position between the lowest and highest bar, which keeps the shape
     * visible while it is compressed.
     */
    private fun visualBars(bars: List<Double>, loudness: Double): List<Double> {
        val peak = bars.maxOrNull() ?: return bars
        if (peak <= 0.0) return bars
        val lowest = bars.minOrNull() ?: 0.0
        val contrast = peak - lowest
        val loudGain = 1.0 - loudness * 0.72
        val ceiling = 1.0 - loudness * 0.46
        return bars.map { bar ->
            val compressed = (bar * loudGain).coerceIn(0.0, 1.0).pow(1.12)
            if (loudness <= 0.12 || contrast <= max(0.004, peak * 0.035)) {
                min(compressed, ceiling)
            } else {
                min(ceiling, max(compressed * 0.46, 0.08 + ((bar - lowest) / contrast) * ceiling * 0.72))
            }
        }
    }
}
