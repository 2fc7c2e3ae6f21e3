/*
 * Shows a draggable preview of a sign's logo and turns drags into new fractional logo positions.
 * The logo is decoded from the file named by the draft inside the store root; if decoding yields
 * null, nothing is drawn. Size and position are worked out from the draft on each composition, and
 * drags call onChange with an updated copy of the draft.
 */
package com.belnefen.lightcontrol.ui.screens.sign

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import java.io.File
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

@Composable
fun SignLogoPositionEditor(
    draft: SignDraft,
    store: SignStore,
    onChange: (SignDraft) -> Unit,
) {
    // The drag coroutine below is not restarted on each draft change, so it reads the latest draft
    // and callback through these states; otherwise every drag step would start from a stale
    // position.
    val updatedDraft by rememberUpdatedState(draft)
    val updateDraft by rememberUpdatedState(onChange)
    val logoFileName = draft.logo
    // Keyed on the file name, so the file is decoded again only when the logo changes.
    val bitmap = remember(logoFileName) {
        BitmapFactory.decodeFile(File(store.root, logoFileName).path)
    } ?: return

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .height(150.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.Gray.copy(alpha = 0.15f))
    ) {
        val density = LocalDensity.current
        val previewWidth = constraints.maxWidth.toFloat()
        val previewHeight = constraints.maxHeight.toFloat()
        // Width is logoSize percent of the preview width, capped so the height still fits the box.
        // For a 1000x400 px box, logoSize 50 and a 200x100 bitmap, this gives min(500, 800) = 500.
        val logoWidth = min(
            draft.logoSize * previewWidth / 100,
            previewHeight * bitmap.width.toFloat() / bitmap.height,
        )
        // Keeps the bitmap's aspect ratio: 500 * 100 / 200 = 250.
        val logoHeight = logoWidth * bitmap.height / bitmap.width
        val imageBitmap = bitmap.asImageBitmap()
        val logoModifier = Modifier
            .offset {
                // logoX and logoY range from 0 to 1 across the free space. In the example, logoX
                // 0.5 gives (1000 - 500) * 0.5 = 250 px.
                IntOffset(
                    ((previewWidth - logoWidth) * draft.logoX).roundToInt(),
                    ((previewHeight - logoHeight) * draft.logoY).roundToInt(),
                )
            }
            .size(
                width = with(density) { logoWidth.toDp() },
                height = with(density) { logoHeight.toDp() },
            )
        // The keys restart drag detection when the logo or the geometry changes, so the divisors
        // stay current.
        Image(
            bitmap = imageBitmap,
            contentDescription = "拖动 Logo 调整位置",
            modifier = logoModifier.pointerInput(
                draft.logo,
                logoWidth,
                logoHeight,
                previewWidth,
                previewHeight,
            ) {
                detectDragGestures { change, dragAmount ->
                    change.consume()
                    // A drag in pixels becomes a fractional step, so 50 px over 500 px of free
                    // space adds 0.1. The floor of 1 avoids division by zero when the logo fills
                    // an axis.
                    updateDraft(
                        updatedDraft.copy(
                            logoX = (updatedDraft.logoX + dragAmount.x / (previewWidth - logoWidth).coerceAtLeast(1f))
                                .coerceIn(0f, 1f),
                            logoY = (updatedDraft.logoY + dragAmount.y / (previewHeight - logoHeight).coerceAtLeast(1f))
                                .coerceIn(0f, 1f),
                        )
                    )
                }
            }
        )
    }
}
