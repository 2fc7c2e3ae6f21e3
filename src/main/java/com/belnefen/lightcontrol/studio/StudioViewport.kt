/*
 * Pure helpers that turn a timeline zoom window into scroll offsets and reduce a waveform envelope
 * to one peak bar per block, sharing no state. The stride from studioWaveformStride is what
 * studioWaveformBars expects as its block size.
 */
package com.belnefen.lightcontrol.studio

import kotlin.math.ceil

// ——————————————————————————————————————————————————————————————————
//  时间轴横向视窗
// ——————————————————————————————————————————————————————————————————

/** 以 [center] 为中心求宽 [rangeMs] 的视窗滚动偏移,限制在 0..(durationMs - rangeMs)。 */
internal fun studioCenteredOffset(
    durationMs: Int,
    rangeMs: Int,
    center: Int,
): Int = (center - rangeMs / 2).coerceIn(0, (durationMs - rangeMs).coerceAtLeast(0))

/** 缩放前后保视窗中心对齐:在新窗口内求新滚动偏移(相对新 maxOffset 的 0..1 比例)。 */
internal fun studioZoomScroll(
    durationMs: Int,
    oldRangeMs: Int,
    oldOffsetMs: Int,
    newRangeMs: Int,
): Float {
    val newMax = (durationMs - newRangeMs).coerceAtLeast(0)
    if (newMax == 0) return 0f
    // Keeps the old window centre. For example, duration 10000, old range 2000 at offset 4000
    // gives centre 5000, and a new range of 1000 gives offset 4500, or 4500/9000 = 0.5.
    val center = oldOffsetMs + oldRangeMs / 2.0
    val newOffset = center - newRangeMs / 2.0
    return (newOffset / newMax).toFloat().coerceIn(0f, 1f)
}

/**
 * 包络取块步长:把 3 倍可见窗口的时长均摊到每个像素列,再折算为 [hopMs] 的个数,至少为 1。
 */
internal fun studioWaveformStride(hopMs: Int, range: Int, width: Float): Int =
    ceil(range * 3.0 / width.coerceAtLeast(1f) / hopMs).toInt().coerceAtLeast(1)

/** 把包络按 [stride] 分块,取每块内的峰值。 */
internal fun studioWaveformBars(envelope: StudioWaveform, stride: Int): FloatArray {
    // Ceiling division gives a trailing partial block its own bar, so 10 values with stride 4 give
    // 3 bars.
    val n = (envelope.size + stride - 1) / stride
    return FloatArray(n) { i ->
        var m = 0f
        for (k in i * stride until minOf((i + 1) * stride, envelope.size)) {
            m = maxOf(m, envelope.getOrNull(k)?.toFloat() ?: 0f)
        }
        m
    }
}
