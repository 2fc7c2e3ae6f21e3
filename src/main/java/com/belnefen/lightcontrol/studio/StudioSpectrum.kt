/*
 * Collects samples into a sliding frame, applies a Hann window and runs an in-place radix-2 FFT.
 * It hands the real and imaginary arrays to output, then keeps the last size minus hop samples for
 * the next frame. count starts at padding, so the first frame begins with padding zeros. size must
 * be a power of two for the bit-reversal table and the butterfly loop. The callback gets the
 * class's own arrays, which are overwritten by the next frame.
 */
package com.belnefen.lightcontrol.studio

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

class StudioSpectrum(
    private val size: Int,
    private val hop: Int,
    padding: Int,
    private val output: (DoubleArray, DoubleArray) -> Unit
) {
    private val samples = DoubleArray(size)
    private var count = padding
    private val window = DoubleArray(size) { 0.5 - 0.5 * cos(2 * PI * it / (size - 1)) }
    private val real = DoubleArray(size)
    private val imaginary = DoubleArray(size)
    /**
     * Reverses the low log2(size) bits; for size 8, index 1 (001) becomes 4 (100).
     */
    private val reverse = IntArray(size) { value ->
        Integer.reverse(value) ushr (32 - Integer.numberOfTrailingZeros(size))
    }
    /**
     * These are twiddle factors e^(-2πik/size); the butterflies only need half of them.
     */
    private val cosine = DoubleArray(size / 2) { index -> cos(-2 * PI * index / size) }
    private val sine = DoubleArray(size / 2) { index -> sin(-2 * PI * index / size) }

    fun append(value: Double) {
        samples[count] = value
        if (++count < size) return
        for (index in 0 until size) {
            real[reverse[index]] = samples[index] * window[index]
            imaginary[index] = 0.0
        }
        // In-place radix-2 FFT over the bit-reversed, windowed samples.
        var step = 2
        while (step <= size) {
            val half = step / 2
            // The stride into the twiddle tables is size/2 at step 2 and 1 at the final step.
            val table = size / step
            for (start in 0 until size step step) {
                for (offset in 0 until half) {
                    val cosValue = cosine[offset * table]
                    val sinValue = sine[offset * table]
                    val oddReal = real[start + offset + half]
                    val oddImaginary = imaginary[start + offset + half]
                    val rotatedReal = oddReal * cosValue - oddImaginary * sinValue
                    val rotatedImaginary = oddReal * sinValue + oddImaginary * cosValue
                    real[start + offset + half] = real[start + offset] - rotatedReal
                    imaginary[start + offset + half] = imaginary[start + offset] - rotatedImaginary
                    real[start + offset] += rotatedReal
                    imaginary[start + offset] += rotatedImaginary
                }
            }
            step *= 2
        }
        output(real, imaginary)
        System.arraycopy(samples, hop, samples, 0, size - hop)
        count = size - hop
    }
}
