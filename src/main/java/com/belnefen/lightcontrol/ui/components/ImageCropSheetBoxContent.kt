/*
 * Builds a full-screen crop dialog in which the user positions an image inside a frame of a fixed
 * aspect ratio and then confirms or cancels. ImageCropSheet sets up the dialog and a
 * size-measuring box, then builds an ImageCropSheetBoxContent from its parameters and invokes it
 * with that box scope so the frame can be sized from the available space. The sheet keeps no
 * placement state of its own: every drag or zoom goes out through the change callback, and the
 * view only moves when the caller passes the new placement back in. The saving flag locks editing,
 * both buttons and dismissal, so no new edit or action starts while a save is running.
 */
package com.belnefen.lightcontrol.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.belnefen.lightcontrol.ui.screens.home.HomeBackgroundAsset
import com.belnefen.lightcontrol.ui.screens.home.HomeBackgroundCanvas
import kotlin.math.roundToInt

/**
 * Full-screen crop sheet: the image in a frame of outputAspectRatio (width / height), dragged and
 * zoomed through placement, with cancel and done. While saving, back and outside taps are ignored.
 */
@Composable
fun ImageCropSheet(
    title: String,
    image: ImageBitmap?,
    placement: HomeBackgroundAsset,
    outputAspectRatio: Float = 1f,
    saving: Boolean = false,
    onPlacementChange: (HomeBackgroundAsset) -> Unit,
    onCancel: () -> Unit,
    onSave: () -> Unit,
) {
    // The theme's color scheme is read here and handed to the content class along with the other
    // inputs.
    val scheme = MaterialTheme.colorScheme
    // Turning off the platform default width lets the surface cover the whole screen, and turning
    // off decorFitsSystemWindows lets it draw behind the system bars.
    Dialog(
        onDismissRequest = { if (!saving) onCancel() },
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Surface(Modifier.fillMaxSize(), color = scheme.background) {
            // safeDrawingPadding keeps the content clear of the system bars and cutouts that the
            // dialog now draws behind, and the box's constraints then report only the remaining
            // space.
            BoxWithConstraints(Modifier.fillMaxSize().safeDrawingPadding()) {
                // Arguments are positional: saving becomes busy and onSave becomes onConfirm, so
                // reordering the constructor parameters would silently swap them. The trailing
                // (this) calls the invoke operator with the BoxWithConstraintsScope.
                ImageCropSheetBoxContent(outputAspectRatio, scheme, image, placement, saving, onPlacementChange, title, onCancel, onSave)(this)
            }
        }
    }
}

/**
 * A plain holder for one composition pass that keeps no state; it is rebuilt on every
 * recomposition of the dialog.
 */
private class ImageCropSheetBoxContent(
    private val aspectRatio: Float,
    private val scheme: ColorScheme,
    private val image: ImageBitmap?,
    private val placement: HomeBackgroundAsset,
    private val busy: Boolean,
    private val onPlacement: (HomeBackgroundAsset) -> Unit,
    private val title: String,
    private val onCancel: () -> Unit,
    private val onConfirm: () -> Unit,
) {
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        // The floor keeps the frame height (width / ratio) finite and positive; at 0.2 the frame
        // is five times taller than it is wide, while zero or a negative ratio would otherwise
        // give an infinite or negative height.
        val ratio = aspectRatio.coerceAtLeast(0.2f)
        // Crop frame width: fits the available width and at most 48% of the height for the given ratio
        val cropWidth = minOf(
            (boxScope.maxWidth - 44.dp).coerceAtLeast(1.dp),
            340.dp,
            (boxScope.maxHeight * 0.48f) * ratio
        )
        // The column scrolls so that the slider and buttons stay reachable on short screens or in
        // landscape, where the frame plus controls may not fit.
        Column(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            scheme.primary.copy(alpha = 0.06f),
                            scheme.background,
                            scheme.tertiary.copy(alpha = 0.04f)
                        )
                    )
                )
                .verticalScroll(rememberScrollState())
                .padding(22.dp, 22.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(title, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                Text(
                    "拖动图片调整位置，双指或滑动缩放后点击完成",
                    color = scheme.onBackground.copy(alpha = 0.56f),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center
                )
            }

            // Example: maxWidth 400dp, maxHeight 800dp. At ratio 1 the width is min(356, 340, 384)
            // = 340dp and the height is 340dp. At ratio 0.5 it is min(356, 340, 192) = 192dp wide
            // and 384dp tall, which is exactly 48% of the height.
            val cropModifier = Modifier
                .width(cropWidth)
                .height(cropWidth / ratio)
                .clip(RoundedCornerShape(22.dp))
                .background(Color.Black.copy(alpha = 0.1f))
                .border(1.dp, scheme.outlineVariant, RoundedCornerShape(22.dp))
            // Until the image arrives, a spinner fills a frame of the same size, so the layout
            // does not jump when loading finishes.
            if (image == null) {
                Box(cropModifier, contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(24.dp))
                }
            } else {
                // While busy the canvas gets a null change callback, so no placement change can be
                // reported during a save.
                HomeBackgroundCanvas(
                    image,
                    placement,
                    cropModifier,
                    interactive = true,
                    overlayAlpha = 0.34f,
                    onAssetChange = if (busy) null else onPlacement
                )
            }

            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(
                        "缩放",
                        color = scheme.onBackground.copy(alpha = 0.62f),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // Shows the zoom as a whole percentage, for example 1.234 becomes 123%.
                    Text(
                        "${(placement.zoom * 100).roundToInt()}%",
                        color = scheme.primary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                }
                // Keyed on placement so the lambda copies the latest placement; otherwise it would
                // copy an old one and undo a drag made since. Example: 1.237 becomes 123.7, rounds
                // to 124, and is stored as 1.24.
                val onZoom = remember(onPlacement, placement) {
                    { zoom: Float ->
                        // Zoom is stored rounded to two decimals
                        onPlacement(placement.copy(zoom = (100 * zoom).roundToInt() / 100f))
                    }
                }
                // The range 1 to 3 matches 100% to 300% on the label. The fourth argument stops
                // the slider from taking input while busy or before the image has loaded.
                IosSlider(
                    placement.zoom,
                    onZoom,
                    Modifier.fillMaxWidth(),
                    !busy && image != null,
                    valueRange = 1f..3f
                )
            }

            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Cancel depends only on busy, so the user can leave while the image is still
                // loading but not during a save, matching the dismiss rule of the dialog.
                TextButton(
                    onClick = onCancel,
                    modifier = Modifier
                        .weight(1f)
                        .height(50.dp)
                        .background(scheme.primary.copy(alpha = 0.1f), CircleShape),
                    enabled = !busy
                ) {
                    Text("取消")
                }
                // Done additionally needs a loaded image. The transparent container and zero
                // padding let the gradient box inside fill the whole pill-shaped button.
                Button(
                    onClick = onConfirm,
                    modifier = Modifier
                        .weight(1f)
                        .height(50.dp),
                    enabled = !busy && image != null,
                    shape = CircleShape,
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
                    contentPadding = PaddingValues(0.dp)
                ) {
                    Box(
                        Modifier
                            .fillMaxSize()
                            .background(Brush.horizontalGradient(listOf(scheme.primary, scheme.tertiary))),
                        contentAlignment = Alignment.Center
                    ) {
                        // The spinner replaces the label while busy, so the button keeps its size.
                        if (busy) {
                            CircularProgressIndicator(Modifier.size(20.dp), color = scheme.onPrimary)
                        } else {
                            Text("完成", color = scheme.onPrimary, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
    }
}
