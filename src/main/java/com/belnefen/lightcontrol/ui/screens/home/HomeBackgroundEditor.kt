/*
 * Provides the home background editor: it loads a stored background pair, lets the user pick a
 * picture through the system document picker and imports it into a HomeBackgroundStore off the
 * main thread, then shows the chosen asset. HomeBackgroundCanvas draws an asset cropped to fill
 * its box and turns pan and pinch gestures into a new asset carrying zoom and normalized x/y
 * offsets. The editor keeps the pair, orientation, current asset, busy flag and error as
 * remembered state and hands them to HomeBackgroundEditorContent, which shares them with this
 * file's picker and loader.
 */
package com.belnefen.lightcontrol.ui.screens.home

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale

/**
 * Draws the asset to cover the box at its zoom and offset; with onAssetChange null, gestures still
 * run but report nothing.
 */
@Composable
private fun HomeBackgroundCanvas(
    asset: HomeBackgroundAsset,
    store: HomeBackgroundStore,
    allowZoom: Boolean,
    modifier: Modifier = Modifier,
    onAssetChange: ((HomeBackgroundAsset) -> Unit)? = null
) {
    Box(
        modifier = modifier
            .clipToBounds()
    ) {
        // Holds the uri last reported through getImageBitmapDirect, so its side effect stops
        // firing once the two match.
        var requestedAsset by remember { mutableStateOf<String?>(null) }
        getImageBitmapDirect(store, asset.uri, requestedAsset) { requestedAsset = it }?.let { image ->
            val latest = rememberUpdatedState(asset)
            val callback = rememberUpdatedState(onAssetChange)
            Image(
                bitmap = image,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .fillMaxSize()
                    .matchParentSize()
                    .graphicsLayer {
                        // Cover scale times zoom, e.g. a 1000x500 image in a 400x400 box gives
                        // max(0.4, 0.8) = 0.8 at zoom 1.
                        val scale = maxOf(
                            size.width / image.width.toFloat(),
                            size.height / image.height.toFloat()
                        ) * latest.value.zoom
                        this.scaleX = scale
                        this.scaleY = scale
                        // Overflow is how far the scaled image passes the box; in the example 800
                        // - 400 = 400 wide and 0 high.
                        val overflowX = maxOf(0f, image.width * scale - size.width)
                        val overflowY = maxOf(0f, image.height * scale - size.height)
                        // x and y run from -1 to 1 and map onto half the overflow, so x = 0.5
                        // shifts by 0.5 * 200 = 100 px; an axis without overflow is never shifted.
                        translationX = if (overflowX > 0f) latest.value.x * overflowX / 2f else 0f
                        translationY = if (overflowY > 0f) latest.value.y * overflowY / 2f else 0f
                    }
                    .pointerInput(image, asset.uri, allowZoom) {
                        detectTransformGestures { _, pan, gestureZoom, _ ->
                            val current = latest.value
                            // Zoom is clamped to 1..3, so the image never shrinks below the cover
                            // size.
                            val newZoom = if (allowZoom) {
                                (current.zoom * gestureZoom).coerceIn(1f, 3f)
                            } else current.zoom

                            // Overflow is recomputed for the new zoom so the pan is measured
                            // against the extent it will have.
                            val baseScale = maxOf(size.width / image.width.toFloat(), size.height / image.height.toFloat())
                            val scale = baseScale * newZoom
                            val overflowX = maxOf(0f, image.width * scale - size.width)
                            val overflowY = maxOf(0f, image.height * scale - size.height)

                            // A pan in pixels becomes an offset change by dividing by half the
                            // overflow: 50 px over 200 adds 0.25, then it is clamped to -1..1.
                            callback.value?.invoke(
                                current.copy(
                                    zoom = newZoom,
                                    x = if (overflowX > 0f) (current.x + pan.x / (overflowX / 2f)).coerceIn(-1f, 1f) else 0f,
                                    y = if (overflowY > 0f) (current.y + pan.y / (overflowY / 2f)).coerceIn(-1f, 1f) else 0f
                                )
                            )
                        }
                    }
            )
        } ?: Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.14f))
        )
    }
}

private fun importHomeBackgroundAsset(
    store: HomeBackgroundStore,
    uri: Uri
): HomeBackgroundAsset = store.import(uri)

/** The picture of the asset named uri, read once; requested is the name last asked for. */
@Composable
private fun getImageBitmapDirect(
    store: HomeBackgroundStore,
    uri: String,
    requested: String?,
    onRequest: (String) -> Unit
): ImageBitmap? {
    // The SideEffect runs after composition, so the request is reported without writing state
    // while composing.
    if (requested != uri) SideEffect { onRequest(uri) }
    return homeBackgroundBitmap(HomeBackgroundAsset(uri))
}

/**
 * The home background editor. With movingLandscape null, a picked picture is cropped for portrait,
 * then for landscape, and the pair is saved; else the background of that orientation is moved. A
 * picked picture is imported into the store while busy; a failure shows above the panel.
 */
@Composable
internal fun HomeBackgroundEditor(
    store: HomeBackgroundStore,
    movingLandscape: Boolean?,
    onCancel: () -> Unit,
    onSaved: (HomeBackgroundPair) -> Unit,
    preview: Boolean = false,
) {
    val context = LocalContext.current
    val screen = LocalConfiguration.current
    // Both sides are at least 1 dp so the two ratios below never divide by zero; a 400x800 dp
    // screen passes 2 and 0.5.
    val shortSide = minOf(screen.screenWidthDp, screen.screenHeightDp).coerceAtLeast(1).toFloat()
    val longSide = maxOf(screen.screenWidthDp, screen.screenHeightDp).coerceAtLeast(1).toFloat()
    // Read once per composition lifetime; a failed read falls back to an empty HomeBackgroundPair.
    val pair = remember { mutableStateOf(runCatching { store.read() }.getOrDefault(HomeBackgroundPair())) }
    // Without movingLandscape editing starts with the portrait crop.
    val landscape = remember { mutableStateOf(movingLandscape ?: false) }
    // When moving, the current asset of that orientation is taken from the pair; otherwise it
    // stays null until a picture is picked.
    val asset = remember { mutableStateOf(movingLandscape?.let { pair.value.asset(it) }) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // A null uri means the picker was dismissed, and nothing changes.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The old error is cleared and busy set before the import starts.
        busy.value = true
        error.value = null
        scope.launch {
            // Importing runs on the IO dispatcher; a failure without a message falls back to a
            // fixed text.
            runCatching { withContext(Dispatchers.IO) { importHomeBackgroundAsset(store, uri) } }
                .onSuccess { asset.value = it }
                .onFailure { error.value = it.message ?: "无法读取图片" }
            // Busy is cleared after success and failure alike.
            busy.value = false
        }
    }
    // Keyed on the uri only, so zoom or offset changes do not reload the picture; the value is
    // null until loading finishes.
    val image by produceState<ImageBitmap?>(null, asset.value?.uri) {
        value = withContext(Dispatchers.IO) { loadHomeBackgroundBitmap(asset.value, context) }
    }
    Box(Modifier.fillMaxSize()) {
        HomeBackgroundEditorContent(
            longSide / shortSide, shortSide / longSide, landscape, movingLandscape, preview, picker, image, asset,
            onCancel, pair, store, onSaved, busy, error,
        )
        // The error banner is drawn after the content, so it sits above the panel, inset from
        // system bars.
        error.value?.let {
            Surface(
                Modifier.align(Alignment.TopCenter).safeDrawingPadding().padding(12.dp),
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.errorContainer,
            ) { Text(it, Modifier.padding(12.dp), color = MaterialTheme.colorScheme.onErrorContainer) }
        }
    }
}
