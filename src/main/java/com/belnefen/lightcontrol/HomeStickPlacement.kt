/*
 * Lets the user move and resize the home screen's stick art, and keeps that choice in
 * SharedPreferences. HomeStickStageFrame reports its center to the HomeStickPreview supplied
 * through LocalHomeStickPreview. It then draws its content shifted by the placement offset times
 * layoutScale, at placement.scale times baseScale. HomeStickEditorOverlay turns touch gestures
 * into zoom, pan and anchor values in root dp and passes them to onTransform, and it outlines the
 * stick where the frame draws it. HomeStickPlacement.transform maps each such step onto a new
 * clamped placement, and read and save move it through the same three preference keys.
 */
package com.belnefen.lightcontrol

import android.content.SharedPreferences
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Offsets are stored in unscaled units: the on-screen shift is x and y times the current
 * layoutScale, so one saved placement follows changes in layout scale.
 */
data class HomeStickPlacement(
    val scale: Float = 1f,
    val x: Float = 0f,
    val y: Float = 0f,
) {
    companion object {
        /**
         * Missing keys fall back to 1, 0 and 0, and a stored NaN or infinity is replaced the same
         * way. A finite scale outside 0.6..2 is pulled to the nearest end, so 3.5 becomes 2.
         */
        fun read(prefs: SharedPreferences): HomeStickPlacement =
            HomeStickPlacement(
                scale = prefs.getFloat("stick-scale", 1f).let { if (it.isFinite()) it.coerceIn(0.6f, 2f) else 1f },
                x = prefs.getFloat("stick-x", 0f).takeIf(Float::isFinite) ?: 0f,
                y = prefs.getFloat("stick-y", 0f).takeIf(Float::isFinite) ?: 0f,
            )
    }

    /**
     * Zooms about anchor and then adds pan, all in the root space of geometry.center, so bounds
     * must use that space too. Example: with scale 1, zoom 1.5, anchor (100,100), center
     * (200,200), x=y=0, layoutScale 1 and no pan, nextScale is 1.5. The center moves to (250,250),
     * because its distance from the anchor grows by a factor of 1.5.
     */
    fun transform(zoom: Float, pan: Offset, anchor: Offset, geometry: HomeStickGeometry, bounds: Rect): HomeStickPlacement {
        // The product is clamped, so zooming past a limit has no further effect. At scale 2, a
        // zoom of 1.2 leaves nextScale at 2 and the ratio on the next line at 1, so only pan moves
        // the stick.
        val nextScale = (scale * zoom).coerceIn(0.6f, 2.0f)
        val adjusted = anchor + (geometry.center + Offset(x, y) * geometry.layoutScale - anchor) * (nextScale / scale) + pan
        // These are half of the 220 by 242 box that HomeStickEditorOverlay outlines, taken at the
        // new scale; baseScale 1 and nextScale 1.5 give 165 by 181.5.
        val halfWidth = 110f * geometry.baseScale * nextScale
        // With halfWidth 165 and bounds from 0 to 400, the center x may range from -121 to 521.
        // When the half-size is below 44, the range shrinks to the bounds themselves, so the
        // center stays inside them.
        val halfHeight = 121f * geometry.baseScale * nextScale
        // Keep at least 44px (or the whole half-size, if smaller) of the stick inside the bounds.
        val clamped = Offset(
            adjusted.x.coerceIn(bounds.left - halfWidth + minOf(44f, halfWidth), bounds.right + halfWidth - minOf(44f, halfWidth)),
            adjusted.y.coerceIn(bounds.top - halfHeight + minOf(44f, halfHeight), bounds.bottom + halfHeight - minOf(44f, halfHeight)),
        )
        // Converts the clamped center back into unscaled offset units by undoing the layoutScale
        // multiply that the stage frame applies; with layoutScale 2, a shift of 40 is stored as
        // 20.
        val layoutShift = (clamped - geometry.center) / geometry.layoutScale
        return HomeStickPlacement(nextScale, layoutShift.x, layoutShift.y)
    }

    /**
     * commit writes synchronously and returns whether the write succeeded, which is passed on to
     * the caller. Values are stored as given, and read clamps them again later.
     */
    fun save(prefs: SharedPreferences): Boolean = prefs.edit()
        .putFloat("stick-scale", scale)
        .putFloat("stick-x", x)
        .putFloat("stick-y", y)
        .commit()
}

/**
 * Defaults to null, in which case the stage frame draws the default placement and reports no
 * geometry. Because this local is static, providing a new value recomposes everything below the
 * provider.
 */
internal val LocalHomeStickPreview = staticCompositionLocalOf<HomeStickPreview?> { null }

@Composable
internal fun HomeStickStageFrame(
    modifier: Modifier,
    baseScale: Float,
    layoutScale: Float,
    content: @Composable (Float) -> Unit,
) {
    val preview = LocalHomeStickPreview.current
    val density = LocalDensity.current.density

    // The outer box is not offset, so the center it reports stays put while the inner box moves.
    // Dividing by density puts that center in the same dp space as the offsets and the gesture
    // values.
    Box(
        modifier = modifier
            .onGloballyPositioned { coordinates ->
                // Report the frame center in dp so the editor overlay can align its outline.
                preview?.onGeometry?.invoke(
                    HomeStickGeometry(
                        (coordinates.positionInRoot() + Offset(
                            x = coordinates.size.width / 2f,
                            y = coordinates.size.height / 2f,
                        )) / density,
                        baseScale,
                        layoutScale,
                    ),
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        // Without a preview, the defaults give no shift and a factor of 1, so content receives
        // plain baseScale.
        val placement = preview?.placement ?: HomeStickPlacement()
        Box(
            modifier = Modifier
                .fillMaxSize()
                .offset(
                    x = (placement.x * layoutScale).dp,
                    y = (placement.y * layoutScale).dp,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The drawn scale is handed to content rather than applied here; the overlay outlines
            // a 220 by 242 box times this same value.
            content(placement.scale * baseScale)
        }
    }
}

@Composable
internal fun HomeStickEditorOverlay(
    placement: HomeStickPlacement,
    geometry: HomeStickGeometry?,
    onTransform: (Float, Offset, Offset) -> Unit,
    onCancel: () -> Unit,
    onReset: () -> Unit,
    onDone: () -> Unit,
) {
    val density = LocalDensity.current.density
    // Holds the overlay's own position in root dp. It turns local pointer positions into the root
    // space of geometry.center, and turns root positions back into local ones for the outline.
    var rootOffset by remember { mutableStateOf(Offset.Zero) }
    // pointerInput(Unit) starts its coroutine once and never restarts it, so onTransform is read
    // through this state to reach the latest lambda.
    val currentTransform = rememberUpdatedState(onTransform)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .onGloballyPositioned { coordinates ->
                rootOffset = coordinates.positionInRoot() / density
            },
    ) {
        Box(
            modifier = Modifier
                .matchParentSize()
                .testTag("home-stick-gesture")
                .semantics {
                    contentDescription = "首页应援棒编辑区域"
                }
                .pointerInput(Unit) {
                    awaitEachGesture {
                        // With requireUnconsumed false, a gesture starts even if another handler
                        // already consumed the down. Consuming this change and every later one
                        // marks them as handled for other pointer handlers.
                        awaitFirstDown(requireUnconsumed = false).consume()
                        var event = awaitPointerEvent()
                        // Feed zoom, pan and centroid (in dp, root space) until every pointer is up.
                        while (true) {
                            // useCurrent false takes the centroid of the previous positions,
                            // matching the previous-to-current basis of calculateZoom and
                            // calculatePan. It is Unspecified when no pointer was down before this
                            // event, and such events are skipped.
                            val centroid = event.calculateCentroid(useCurrent = false)
                            if (centroid != Offset.Unspecified) {
                                currentTransform.value(
                                    event.calculateZoom(),
                                    event.calculatePan() / density,
                                    centroid / density + rootOffset,
                                )
                            }
                            event.changes.forEach { it.consume() }
                            // Ends the gesture only when no pointer is still pressed, so a second
                            // finger joining, or one of two lifting, keeps the same loop going.
                            if (event.changes.any { it.pressed }) {
                                event = awaitPointerEvent()
                            } else {
                                break
                            }
                        }
                    }
                },
        )

        // Geometry stays null until the stage frame has been laid out and has reported, and no
        // outline is drawn until then.
        if (geometry != null) {
            // Uses the same center formula as transform, minus rootOffset, which moves the center
            // into this box's local dp space.
            val visualCenter =
                geometry.center +
                    Offset(placement.x, placement.y) * geometry.layoutScale -
                    rootOffset
            // The full size is twice the half sizes in transform, so the outline marks the area
            // that the clamp there reasons about.
            val width = geometry.baseScale * 220f * placement.scale
            val height = geometry.baseScale * 242f * placement.scale
            Box(
                modifier = Modifier
                    .offset(
                        x = (visualCenter.x - width / 2f).dp,
                        y = (visualCenter.y - height / 2f).dp,
                    )
                    .size(width.dp, height.dp)
                    .border(
                        width = 2.dp,
                        color = MaterialTheme.colorScheme.primary,
                        shape = RoundedCornerShape(12.dp),
                    ),
            )
        }

        // safeDrawingPadding keeps the hint and the buttons clear of system bars, and the weighted
        // Spacer pushes the button bar to the bottom.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(horizontal = 18.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "双指缩放，单指拖动",
                modifier = Modifier
                    .background(
                        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.96f),
                        shape = RoundedCornerShape(24.dp),
                    )
                    .padding(horizontal = 18.dp, vertical = 12.dp),
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.weight(1f))
            Surface(shape = RoundedCornerShape(22.dp), tonalElevation = 4.dp) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The overlay never changes the placement it is given; what cancel, reset and
                    // done do to it is up to these callbacks.
                    TextButton(onClick = onCancel) { Text("取消") }
                    TextButton(onClick = onReset) { Text("重置") }
                    Button(onClick = onDone) { Text("完成") }
                }
            }
        }
    }
}
