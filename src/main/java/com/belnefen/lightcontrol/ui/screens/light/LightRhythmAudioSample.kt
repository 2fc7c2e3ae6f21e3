/*
 * Holds one snapshot of the rhythm audio view: whether capture is running, the mode label, level
 * and signal readings, sensitivity and gain, a status text, spectrum bars and strip pixel colours
 * as hex strings. The companion builds either a stopped sample or a live one. Both give bar and
 * pixel lists of fixed length, and both leave calibrating at its default of false.
 */
package com.belnefen.lightcontrol.ui.screens.light

data class LightRhythmAudioSample(
    val isRunning: Boolean,
    val mode: String,
    val level: Float,
    val signal: Float,
    val autoSensitivity: Float,
    val inputGain: Float,
    val status: String,
    val bars: List<Float>,
    val stripPixels: List<String>,
    val calibrating: Boolean = false
) {
    companion object {
        /**
         * The constructor does not enforce these counts; only the two factories apply them.
         */
        private const val BAR_COUNT = 18
        private const val PIXEL_COUNT = 24

        /**
         * In the stopped state every bar rests at a low 0.12 floor and every pixel is black.
         * Sensitivity 1.65 and gain 1 fall inside the ranges that running clamps to (0.7..3.8 and
         * 0.18..1).
         */
        fun idle(mode: String = "峰值闪烁"): LightRhythmAudioSample = LightRhythmAudioSample(
            isRunning = false,
            mode = mode,
            level = 0f,
            signal = 0f,
            autoSensitivity = 1.65f,
            inputGain = 1f,
            status = "等待麦克风",
            bars = List(BAR_COUNT) { 0.12f },
            stripPixels = List(PIXEL_COUNT) { "000000" }
        )

        // Clamps the live values and trims or pads bars and pixels to fixed counts.
        fun running(
            mode: String,
            level: Float,
            signal: Float,
            autoSensitivity: Float,
            inputGain: Float,
            status: String,
            bars: List<Float>,
            stripPixels: List<String>
        ): LightRhythmAudioSample = LightRhythmAudioSample(
            isRunning = true,
            mode = mode,
            level = level.coerceIn(0f, 1f),
            signal = signal.coerceIn(0f, 1f),
            autoSensitivity = autoSensitivity.coerceIn(0.7f, 3.8f),
            inputGain = inputGain.coerceIn(0.18f, 1f),
            status = status,
            bars = bars.take(BAR_COUNT).padTo(BAR_COUNT, 0.04f),
            stripPixels = stripPixels.take(PIXEL_COUNT).padTo(PIXEL_COUNT, "000000")
        )
    }
}
