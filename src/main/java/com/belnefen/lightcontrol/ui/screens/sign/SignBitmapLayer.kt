/*
 * Caches one offscreen ARGB_8888 rendering of a sign region and copies it to a target canvas until
 * the key changes. A new key drops the old bitmap and re-renders within a byte limit.
 */
package com.belnefen.lightcontrol.ui.screens.sign

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect

internal class SignBitmapLayer(private val maxBytes: Long) {
  private var bitmap: Bitmap? = null
  private var key: SignLayerKey? = null
  private var left = 0
  private var top = 0
  private val copyPaint = Paint()

  fun clear() {
    bitmap?.recycle()
    bitmap = null
    key = null
  }

  fun draw(target: Canvas, next: SignLayerKey, bounds: Rect, render: (Canvas) -> Unit): Boolean {
    if (key != next) {
      clear()
      key = next
      val w = bounds.width()
      val h = bounds.height()
      // Four bytes per pixel: 1000x500 needs 2,000,000 bytes. The key is already stored, so later
      // draws with that key return false without retrying.
      if (w <= 0 || h <= 0 || w.toLong() * h * 4L > maxBytes) return false
      var layer: Bitmap? = null
      try {
        layer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        layer.density = Bitmap.DENSITY_NONE
        Canvas(layer).apply {
          // Lets render draw in target coordinates, placing bounds.left/top at the bitmap origin.
          translate(-bounds.left.toFloat(), -bounds.top.toFloat())
          render(this)
        }
        bitmap = layer
        left = bounds.left
        top = bounds.top
      } catch (e: OutOfMemoryError) {
        return false
      } finally {
        // Recycles a partly rendered layer when rendering fails.
        if (bitmap !== layer) layer?.recycle()
      }
    }
    target.drawBitmap(bitmap ?: return false, left.toFloat(), top.toFloat(), copyPaint)
    return true
  }
}
