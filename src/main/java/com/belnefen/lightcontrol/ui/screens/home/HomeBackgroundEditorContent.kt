/*
 * Builds the full-screen background editor, in which a gradient-backed BoxWithConstraints hosts a
 * HomeBackgroundEditorPanel whose scoped invoke draws the title, hint, crop area, buttons and a
 * busy overlay. All editing state lives in MutableState holders owned by the caller, and the panel
 * reads and writes landscape, asset, pair and error in place. With movingLandscape null the flow
 * has two steps: a portrait crop, then "next" keeps it in pair and switches to the landscape crop,
 * which saves. A non-null movingLandscape gives a single position-adjust step that saves at once
 * and hides the image picker.
 */
package com.belnefen.lightcontrol.ui.screens.home

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

/** Full-screen editor surface with a tinted gradient backdrop. */
@Composable
internal fun HomeBackgroundEditorContent(
    landscapeRatio: Float,
    portraitRatio: Float,
    landscape: MutableState<Boolean>,
    movingLandscape: Boolean?,
    preview: Boolean,
    picker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    image: ImageBitmap?,
    asset: MutableState<HomeBackgroundAsset?>,
    onCancel: () -> Unit,
    pair: MutableState<HomeBackgroundPair>,
    store: HomeBackgroundStore,
    onSaved: (HomeBackgroundPair) -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>
) {
    // The scheme is read once here and passed into the panel, because the panel class is not
    // composable and cannot read the theme itself.
    val scheme = MaterialTheme.colorScheme
    BoxWithConstraints(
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
            .safeDrawingPadding()
            .padding(20.dp)
    ) {
        // The panel's invoke is an extension on BoxWithConstraintsScope, so it must run inside
        // this box's scope, which later lets the busy overlay use align.
        with(HomeBackgroundEditorPanel(
            landscapeRatio = landscapeRatio,
            portraitRatio = portraitRatio,
            scheme = scheme,
            landscape = landscape,
            movingLandscape = movingLandscape,
            preview = preview,
            picker = picker,
            image = image,
            asset = asset,
            onCancel = onCancel,
            pair = pair,
            store = store,
            onSaved = onSaved,
            busy = busy,
            error = error
        )) { invoke() }
    }
}

/**
 * Holds no state of its own; it only forwards the caller's holders, and each recomposition builds
 * a new instance.
 */
private class HomeBackgroundEditorPanel(
    private val landscapeRatio: Float,
    private val portraitRatio: Float,
    private val scheme: ColorScheme,
    private val landscape: MutableState<Boolean>,
    private val movingLandscape: Boolean?,
    private val preview: Boolean,
    private val picker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val image: ImageBitmap?,
    private val asset: MutableState<HomeBackgroundAsset?>,
    private val onCancel: () -> Unit,
    private val pair: MutableState<HomeBackgroundPair>,
    private val store: HomeBackgroundStore,
    private val onSaved: (HomeBackgroundPair) -> Unit,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
) {
    @Composable
    operator fun BoxWithConstraintsScope.invoke() {
        // The ratio follows the current step, so it changes when the portrait step advances. It is
        // floored at 0.1, so a ratio of 0 or below reaches the crop box as 0.1.
        val ratio = (if (landscape.value) landscapeRatio else portraitRatio).coerceAtLeast(0.1f)
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // The title reads "custom background offset" in offset mode, otherwise "crop landscape
            // background" or "crop portrait background".
            Text(
                if (movingLandscape != null) "自定义背景位移" else if (landscape.value) "裁切横屏背景" else "裁切竖屏背景",
                fontWeight = FontWeight.Bold,
                fontSize = 22.sp,
            )
            // The hint shows the step count only in the two-step flow: step 1 is the portrait
            // pinch-and-drag crop, and step 2 is landscape, which may keep the image or replace
            // it.
            Text(
                when {
                    movingLandscape != null -> "拖动图片调整位置"
                    landscape.value -> "第 2 步，共 2 步 · 可沿用原图或更换图片"
                    else -> "第 1 步，共 2 步 · 双指缩放，拖动调整"
                },
                color = scheme.onBackground.copy(alpha = 0.65f), fontSize = 15.sp, textAlign = TextAlign.Center
            )
            // With weight(1f), the crop area takes all the height left after the texts and
            // buttons.
            BoxWithConstraints(Modifier
                .weight(1f)
                .fillMaxWidth(), contentAlignment = Alignment.Center) {
                with(BackgroundCropBox(ratio, image, movingLandscape, asset, scheme)) { Content() }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Save stays disabled until an asset is chosen and its bitmap is decoded, because
                // a failed decode leaves image null. It is also disabled during a load.
                val saveEnabled = asset.value != null && image != null && !busy.value
                // The keys are mostly state holders, compared by identity, so value changes do not
                // rebuild the lambda; this is fine because saveOrAdvance reads each .value when it
                // is clicked.
                val saveNext = remember(pair, landscape, asset, movingLandscape, this, preview, store, onSaved) {
                    {
                        saveOrAdvance(movingLandscape, pair, landscape, asset, preview, store, onSaved, error)
                    }
                }
                FilledTonalButton(onClick = onCancel, modifier = Modifier.weight(1f), shape = RoundedCornerShape(10.dp)) { Text("取消") }
                // The button reads "next" only on the portrait step of the two-step flow and
                // "save" everywhere else, matching the branch taken in saveOrAdvance.
                Button(
                    onClick = saveNext, modifier = Modifier.weight(1f),
                    enabled = saveEnabled, shape = RoundedCornerShape(10.dp)
                ) { Text(if (movingLandscape == null && !landscape.value) "下一步" else "保存") }
            }
            // Replacing the image is offered only in the crop flow, not in the offset-only mode.
            if (movingLandscape == null) {
                // Picking is blocked while an image loads and in preview.
                val pickEnabled = !busy.value && !preview
                // Opens the document picker for any image MIME type; the chosen Uri goes back
                // through the caller's launcher callback.
                val pick = remember(picker) {
                    { picker.launch(arrayOf("image/*")) }
                }
                FilledTonalButton(pick, modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 42.dp), enabled = pickEnabled, shape = RoundedCornerShape(10.dp)) { Text("选择图片") }
            }
        }
        // The overlay is drawn after the column, so it sits on top of it, centred in the outer
        // box.
        if (busy.value) {
            Surface(
                Modifier
                    .align(Alignment.Center)
                    .padding(4.dp), shape = RoundedCornerShape(20.dp), color = scheme.surface.copy(alpha = 0.98f), shadowElevation = 8.dp
            ) {
                LoadingIndicatorContent(scheme)
            }
        }
    }

    // The portrait crop is the first step: it is kept and the editor moves on to the landscape crop with a reset transform.
    private fun saveOrAdvance(
        movingLandscape: Boolean?, pair: MutableState<HomeBackgroundPair>, landscape: MutableState<Boolean>,
        asset: MutableState<HomeBackgroundAsset?>, preview: Boolean, store: HomeBackgroundStore,
        onSaved: (HomeBackgroundPair) -> Unit, error: MutableState<String?>,
    ) {
        // The pair is computed before the branch, so both branches use the current orientation's
        // asset; on the portrait step, for example, this is setting(false, asset).
        val updated = pair.value.setting(landscape.value, asset.value)
        if (movingLandscape == null && !landscape.value) {
            // The portrait result is stored while landscape is still false, before the flip below
            // changes which slot setting would fill.
            pair.value = updated
            landscape.value = true
            // The asset keeps its source but resets its transform to zoom 1 and offset 0,0, so the
            // landscape crop starts untransformed.
            asset.value = asset.value?.copy(zoom = 1f, x = 0f, y = 0f)
        } else {
            // A failure in the store or in onSaved sets error to the exception message, or to a fixed
            // save-failure text when it has none.
            runCatching {
                // Preview skips persisting the pair but still hands it to onSaved.
                if (!preview) store.save(updated)
                onSaved(updated)
            }.onFailure { error.value = it.message ?: "保存失败" }
        }
    }

}
