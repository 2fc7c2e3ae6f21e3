package com.belnefen.lightcontrol

import android.content.SharedPreferences
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

data class HomeStickPlacement(
    val scale: Float = 1f,
    val x: Float = 0f,
    val y: Float = 0f,
) {
    companion object {
        /**
         * Non-finite stored values fall back to defaults. Scale is clamped to 0.6–2, matching
         * transform.
         */
        fun read(prefs: SharedPreferences): HomeStickPlacement =
            HomeStickPlacement(
                scale = prefs.getFloat("stick-scale", 1f).let { if (it.isFinite()) it.coerceIn(0.6f, 2f) else 1f },
                x = prefs.getFloat("stick-x", 0f).takeIf(Float::isFinite) ?: 0f,
                y = prefs.getFloat("stick-y", 0f).takeIf(Float::isFinite) ?: 0f,
            )
    }

    fun transform(zoom: Float, pan: Offset, anchor: Offset, geometry: HomeStickGeometry, bounds: Rect): HomeStickPlacement {
        val nextScale = (scale * zoom).coerceIn(0.6f, 2.0f)
        // Zooms about the anchor, which stays fixed while its distance to the stick scales by
        // nextScale / scale, then adds pan. scale must be nonzero.
        val adjusted = anchor + (geometry.center + Offset(x, y) * geometry.layoutScale - anchor) * (nextScale / scale) + pan
        val halfWidth = 110f * geometry.baseScale * nextScale
        val halfHeight = 121f * geometry.baseScale * nextScale
        // Keep at least 44px (or the whole half-size, if smaller) of the stick inside the bounds.
        val clamped = Offset(
            adjusted.x.coerceIn(bounds.left - halfWidth + minOf(44f, halfWidth), bounds.right + halfWidth - minOf(44f, halfWidth)),
            adjusted.y.coerceIn(bounds.top - halfHeight + minOf(44f, halfHeight), bounds.bottom + halfHeight - minOf(44f, halfHeight)),
        )
        // Converts back to layout units, undoing the multiply by layoutScale above.
        val layoutShift = (clamped - geometry.center) / geometry.layoutScale
        return HomeStickPlacement(nextScale, layoutShift.x, layoutShift.y)
    }

    /**
     * commit() writes synchronously and reports success.
     */
    fun save(prefs: SharedPreferences): Boolean = prefs.edit()
        .putFloat("stick-scale", scale)
        .putFloat("stick-x", x)
        .putFloat("stick-y", y)
        .commit()
}
