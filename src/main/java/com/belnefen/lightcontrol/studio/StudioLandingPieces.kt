/*
 * Supplies the studio landing with fixed-text button labels, two icons tinted from the passed
 * ColorScheme, and the hero artwork. The hero artwork is an extension on BoxWithConstraintsScope,
 * so it can only be placed inside a constraints box, and it fills that box. If a bitmap is given,
 * it is cropped to fill the ribbon. With a null bitmap, a linear gradient from primary to
 * primaryContainer takes its place. Both cases are clipped to the same corners.
 */
package com.belnefen.lightcontrol.studio

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp

/* The landing's button labels and icons, and its artwork ribbon. */

@Composable
internal fun libraryLabel() = Text("我的节目")

@Composable
internal fun samplesLabel() = Text("示例音乐")

@Composable
internal fun importProgramLabel() = Text("导入节目")

@Composable
internal fun retryPreparationLabel() = Text("重新准备")

@Composable
internal fun retryExampleLabel() = Text("重试示例")

/**
 * Passing "返回" as the content description gives this icon a spoken label, while the delete icon
 * passes null.
 */
@Composable
internal fun backIcon(scheme: ColorScheme) = Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = scheme.primary)

@Composable
internal fun deleteIcon(scheme: ColorScheme) = Icon(Icons.Filled.Delete, null, tint = scheme.onSurfaceVariant)

/** The studio's picture across the ribbon, or a plain gradient in the theme's colour without one. */
@Composable
internal fun BoxWithConstraintsScope.heroArtwork(scheme: ColorScheme, ribbonHeight: Dp, artwork: ImageBitmap?) {
    // The corner radius scales with the ribbon: a 160dp ribbon gets 20dp corners. This single
    // modifier carries both the fill and the clip for either branch below.
    val shape = Modifier.fillMaxSize().clip(RoundedCornerShape(ribbonHeight / 8))
    if (artwork != null) {
        Image(artwork, null, shape, contentScale = ContentScale.Crop)
    } else {
        // The fallback Box has no content of its own; only the gradient drawn on the clipped
        // modifier shows.
        androidx.compose.foundation.layout.Box(
            shape.background(Brush.linearGradient(listOf(scheme.primary, scheme.primaryContainer))),
        )
    }
}
