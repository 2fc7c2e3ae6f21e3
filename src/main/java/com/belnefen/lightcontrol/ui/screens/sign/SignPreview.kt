/*
 * Draws the LED sign preview each frame on a Compose canvas. A frame loop advances an elapsed
 * clock only while playing, and drawSign paints the background, text, particles, logo and dot
 * overlay in that order, from the draft and that clock. Photo and logo bitmaps are decoded from
 * files under the store root and kept until their draft paths change. Two SignBitmapLayer objects,
 * one for the text and one for the dot grid, are remembered across recompositions and passed to
 * drawSign on every frame.
 */
package com.belnefen.lightcontrol.ui.screens.sign

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import androidx.compose.animation.core.withInfiniteAnimationFrameMillis
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import java.io.File
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * The LED sign as it plays: background (colour, photo, rainbow or scene), the text scrolling or
 * still, glow, outline, blinking, particles, the logo and the LED dot overlay. Time runs while
 * playing; reduced motion stops blinking and particles and holds the rainbow.
 */
@Composable
internal fun SignPreview(draft: SignDraft, store: SignStore, reducedMotion: Boolean, playing: Boolean, modifier: Modifier = Modifier) {
    // Accumulated play time in milliseconds; it keeps its value while paused, so resuming
    // continues from the same point.
    var elapsed by remember { mutableLongStateOf(0L) }
    LaunchedEffect(playing) {
        if (!playing) return@LaunchedEffect
        // The first frame after (re)starting only records its timestamp, so time spent paused is
        // never added.
        var last = withInfiniteAnimationFrameMillis { it }
        while (true) withInfiniteAnimationFrameMillis { elapsed += it - last; last = it }
    }
    // Decoded again only when the path changes; an empty path gives null and no photo is drawn.
    val image = remember(draft.image) { draft.image.takeIf { it.isNotEmpty() }?.let { BitmapFactory.decodeFile(File(store.root, it).path) } }
    val logo = remember(draft.logo) { draft.logo.takeIf { it.isNotEmpty() }?.let { BitmapFactory.decodeFile(File(store.root, it).path) } }
    // Remembered so the same layer objects are reused on every frame.
    val textLayer = remember { SignBitmapLayer(32L shl 20) }
    val ledLayer = remember { SignBitmapLayer(32L shl 20) }
    // elapsed is read inside the draw block, so a new frame time calls for a redraw rather than a
    // recomposition.
    Canvas(modifier.semantics { contentDescription = "灯牌预览 ${draft.displayText}" }) {
        val t = elapsed
        drawIntoCanvas { drawSign(it.nativeCanvas, size.width.toInt(), size.height.toInt(), draft, image, logo, reducedMotion, t, textLayer, ledLayer) }
    }
}

private fun drawSign(
    canvas: Canvas, w: Int, h: Int, d: SignDraft, image: Bitmap?, logo: Bitmap?, reducedMotion: Boolean, t: Long,
    textLayer: SignBitmapLayer, ledLayer: SignBitmapLayer,
) {
    // A zero-sized canvas draws nothing; the crop scale and the particle modulo below divide by w
    // and h.
    if (w <= 0 || h <= 0) return
    // parseColor throws IllegalArgumentException on a string that is no colour.
    val fg = android.graphics.Color.parseColor(d.foreground)
    val bg = android.graphics.Color.parseColor(d.background)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    canvas.drawColor(bg)
    val seconds = t / 1000f
    if (d.scene.isNotEmpty()) {
        // Scene background: the background colour shading into the text colour, drifting while it moves.
        val shift = if (d.sceneMoves && !reducedMotion) (seconds * d.sceneSpeed * 0.2f) % 1f else 0f
        // The text colour keeps its RGB but gets alpha 0x66, so it shades in faintly over the
        // background.
        paint.shader = LinearGradient(0f, h * (-shift), w.toFloat(), h * (1f - shift), bg, (fg and 0x00FFFFFF) or 0x66000000, Shader.TileMode.MIRROR)
        canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), paint)
        paint.shader = null
    } else {
        if (image != null) {
            // Centre-crop the photo, then dim it by imageDim.
            val scale = max(w / image.width.toFloat(), h / image.height.toFloat())
            val sw = (w / scale).toInt(); val sh = (h / scale).toInt()
            val sx = (image.width - sw) / 2; val sy = (image.height - sh) / 2
            canvas.drawBitmap(image, Rect(sx, sy, sx + sw, sy + sh), Rect(0, 0, w, h), paint)
            // imageDim 0.5 lays black at alpha 127 over the photo.
            canvas.drawColor(android.graphics.Color.argb((d.imageDim * 255).toInt(), 0, 0, 0))
        }
        if (d.rainbow) {
            // The gradient shifts one sign width every 4 s; with reduced motion it stays still.
            val shift = if (reducedMotion) 0f else (seconds * 0.25f % 1f) * w
            val colors = intArrayOf(0xFFFF0000.toInt(), 0xFFFFFF00.toInt(), 0xFF00FF00.toInt(), 0xFF00FFFF.toInt(), 0xFF0000FF.toInt(), 0xFFFF00FF.toInt(), 0xFFFF0000.toInt())
            paint.shader = LinearGradient(shift, 0f, shift + w, 0f, colors, null, Shader.TileMode.REPEAT)
            // At alpha 170 the rainbow tints whatever lies below it, including the photo.
            paint.alpha = 170
            canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), paint)
            paint.shader = null; paint.alpha = 255
        }
    }

    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create(d.font, if (d.bold) Typeface.BOLD else Typeface.NORMAL)
        // Size scales with the sign height: fontSize 100 on a 400 px sign gives 200 px.
        textSize = d.fontSize * h / 200f
        color = fg
    }
    val text = d.displayText
    var textWidth = textPaint.measureText(text)
    if (!d.scrolling && textWidth > w * 0.94f) {
        // A still sign shrinks a long line until it fits.
        textPaint.textSize *= w * 0.94f / textWidth
        textWidth = textPaint.measureText(text)
    }
    val metrics = textPaint.fontMetrics
    // Example: glowStrength 100 at textSize 200 gives 100 / 200 * 200 * 0.3 = 30 px of glow room.
    val glowPad = if (d.glow) d.glowStrength / 200f * textPaint.textSize * 0.3f else 0f
    // With that glow, pad = (30 + 20).toInt() + 2 = 52, so the blur and outline stay inside the
    // layer.
    val pad = (glowPad + textPaint.textSize * 0.1f).toInt() + 2
    val layerW = textWidth.toInt() + pad * 2
    val layerH = (metrics.descent - metrics.ascent).toInt() + pad * 2
    // Speed 1 moves one sign height a second.
    val travel = seconds * d.speed * h
    // Scrolling left: x = w - travel % (w + layerW), so the text enters at the right edge and
    // wraps once fully past the left edge; w 1000, layerW 600 and travel 1200 give x = -200.
    val (x, y) = if (!d.scrolling) {
        (w - layerW) / 2f to (h - layerH) / 2f
    } else when (d.direction) {
        "right" -> (-layerW + travel % (w + layerW)) to (h - layerH) / 2f
        "up" -> (w - layerW) / 2f to (h - travel % (h + layerH))
        "down" -> (w - layerW) / 2f to (-layerH + travel % (h + layerH))
        else -> (w - travel % (w + layerW)) to (h - layerH) / 2f
    }
    var alpha = 255
    if (d.blinking && !reducedMotion) {
        // Hard blink switches every 500 ms; the soft pulse runs from 65 to 255 with a period of
        // about 1.05 s.
        alpha = if (d.hardBlink) (if ((t / 500) % 2 == 0L) 255 else 0) else (160 + 95 * sin(seconds * 6f)).toInt()
    }
    // A fully dark blink phase skips all text drawing.
    if (alpha > 0) {
        // The blink alpha applies to the outline, glow and fill together; restore below undoes
        // both this layer and the translate.
        canvas.saveLayerAlpha(0f, 0f, w.toFloat(), h.toFloat(), alpha)
        canvas.translate(x, y)
        val render = { layer: Canvas ->
            val baseline = pad - metrics.ascent
            if (d.outline) {
                // The stroke is drawn before the fill, so the fill covers the stroke's inner half.
                val stroke = Paint(textPaint).apply { style = Paint.Style.STROKE; strokeWidth = textPaint.textSize * 0.08f; color = android.graphics.Color.parseColor(d.outlineColor) }
                layer.drawText(text, pad.toFloat(), baseline, stroke)
            }
            if (d.glow) textPaint.setShadowLayer(max(1f, glowPad), 0f, 0f, fg)
            layer.drawText(text, pad.toFloat(), baseline, textPaint)
        }
        // A line too long for the cached layer is drawn straight onto the sign.
        if (!textLayer.draw(canvas, SignLayerKey(layerW, layerH, d), Rect(0, 0, layerW, layerH), render)) render(canvas)
        canvas.restore()
    }

    if (d.particles && !reducedMotion) {
        paint.color = android.graphics.Color.WHITE
        for (i in 0 until 24) {
            // Each of the 24 particles has a fixed start and a speed of 30, 60 or 90 px/s,
            // wrapping at the edges.
            val px = ((i * 97 + seconds * 30 * (1 + i % 3)) % w)
            val py = ((i * 53 + seconds * 12 * (1 + i % 2)) % h)
            canvas.drawCircle(px, py, 1.5f + i % 3, paint)
        }
    }

    if (logo != null && d.logoShown) {
        // logoSize is a percentage of the width, capped so the logo is no taller than the sign: w
        // 1000, h 400, logoSize 50 and a 200x100 logo give width 500 and height 250.
        val lw = min(d.logoSize * w / 100f, h * logo.width.toFloat() / logo.height)
        val lh = lw * logo.height / logo.width
        // logoX and logoY place the logo within the free space; 0 is the left or top edge and 1
        // the right or bottom.
        val left = (w - lw) * d.logoX; val top = (h - lh) * d.logoY
        // logoOpacity is a percentage; 100 gives 255.
        paint.alpha = (d.logoOpacity * 2.55f).toInt()
        canvas.drawBitmap(logo, null, RectF(left, top, left + lw, top + lh), paint)
        paint.alpha = 255
    }

    if (d.dots) {
        // The key is built with the text blanked, so drafts that differ only in text give the same
        // key values.
        ledLayer.draw(canvas, SignLayerKey(w, h, d.copy(text = "")), Rect(0, 0, w, h)) { layer ->
            // The pitch follows the sign height; ledScale 100 gives 40 rows.
            val pitch = max(3f, h / 40f * d.ledScale / 100f)
            val dot = Paint(Paint.ANTI_ALIAS_FLAG)
            val opacity = (d.ledOpacity * 2.55f).toInt()
            if (d.ledInverted) {
                // Inverted: lit dots on top of the picture.
                dot.color = android.graphics.Color.argb(opacity, 255, 255, 255)
                var gy = pitch / 2
                while (gy < h) { var gx = pitch / 2; while (gx < w) { layer.drawCircle(gx, gy, pitch * 0.3f, dot); gx += pitch }; gy += pitch }
            } else {
                // Dark gaps between the dots.
                dot.color = android.graphics.Color.argb(opacity, 0, 0, 0)
                // The layer is first covered with translucent black; the CLEAR circles then punch
                // transparent holes in it, leaving only the gaps dark.
                layer.drawRect(0f, 0f, w.toFloat(), h.toFloat(), dot)
                dot.xfermode = android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.CLEAR)
                var gy = pitch / 2
                while (gy < h) { var gx = pitch / 2; while (gx < w) { layer.drawCircle(gx, gy, pitch * 0.4f, dot); gx += pitch }; gy += pitch }
            }
        }
    }
}
