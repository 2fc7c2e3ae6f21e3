/*
 * Turns a stream of audio samples into spectral flux and twelve-band chroma values. append
 * resamples the input to 22050 Hz and feeds every sample to two StudioSpectrum analyzers. The flux
 * analyzer uses 1024-sample frames every 441 samples (50 per second) and adds one value per frame.
 * The pitch analyzer uses 4096-sample frames every 2205 samples (10 per second) and adds twelve
 * values per frame. finish pads the pitch analyzer only.
 */
package com.belnefen.lightcontrol.studio

import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt

class StudioSpectralFeatures {
    private val fluxValues = ArrayList<Double>()
    private val chromaValues = ArrayList<Double>()
    private val previous = DoubleArray(512)
    // Pitch class of each FFT bin, or -1 outside the musical range.
    private val classes = IntArray(2048) { bin ->
        val frequency = bin * 22050.0 / 4096
        if (frequency < 65.0 || frequency > 4200.0) -1 else
            (69 + 12 * log2(frequency / 440)).roundToInt().mod(12)
    }
    private val onset = StudioSpectrum(1_024, 441, 583) { real, imaginary ->
        var sum = 0.0
        for (bin in 1 until 512) {
            val level = ln(1.0 + 100.0 * hypot(real[bin], imaginary[bin]) / 1_024)
            // Only rises in level count. Bins below 28 (about 603 Hz) weigh 1.5, and bins below
            // 186 (about 4 kHz) weigh 1.0.
            sum += max(0.0, level - previous[bin]) * when {
                bin < 28 -> 1.5
                bin < 186 -> 1.0
                else -> 0.5
            }
            previous[bin] = level
        }
        fluxValues += sum
    }
    private val pitch = StudioSpectrum(4096, 2205, 2048) { real, imaginary ->
        val bands = DoubleArray(12)
        for (bin in 1 until 2048) {
            val musical = classes[bin]
            if (musical >= 0) bands[musical] += ln(1.0 + hypot(real[bin], imaginary[bin]) / 4096 * 100.0)
        }
        // Subtracting 80% of the weakest band removes energy shared by all classes.
        val floor = bands.minOrNull()?.times(0.8) ?: 0.0
        for (index in bands.indices) bands[index] = max(0.0, bands[index] - floor)
        val length = sqrt(bands.fold(0.0) { total, value -> total + value * value })
        // Scales the vector to unit length; frames with length 0.01 or less add twelve zeros.
        for (value in bands) chromaValues += if (length > 0.01) (value / length).toFloat().toDouble() else 0.0
    }
    private var input = 0L
    private var output = 0L
    private var previousInput = 0.0

    // Resamples the input to 22050 Hz by linear interpolation.
    fun append(value: Double, inputRate: Int) {
        // At 44100 Hz, output n sits at input time 2n, so one sample is emitted every second
        // input.
        while (output.toDouble() * inputRate / 22050 <= input) {
            val time = output.toDouble() * inputRate / 22050
            val fraction = if (input == 0L) 1.0 else (time - (input - 1)).coerceIn(0.0, 1.0)
            val analyzed = previousInput + (value - previousInput) * fraction
            onset.append(analyzed)
            pitch.append(analyzed)
            output += 1
        }
        previousInput = value
        input += 1
    }

    fun finish() {
        // Appending 2048 zeros can complete one last chroma frame; flux gets no padding.
        repeat(2048) { pitch.append(0.0) }
    }

    /**
     * Returns the backing lists themselves, which keep growing with later appends.
     */
    val flux: List<Double> get() = fluxValues
    val chroma: List<Double> get() = chromaValues
}
