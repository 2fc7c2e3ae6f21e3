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
    // The scheme is read once here and used both for the backdrop and the panel, so the two always
    // use the same colours.
    val scheme = MaterialTheme.colorScheme
    // The background comes before safeDrawingPadding, so the gradient also fills behind the system
    // bars. Only the panel is inset, plus 20dp.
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
        // The MutableState holders are passed on as they are, so any write the panel makes is seen
        // by the caller.
        HomeBackgroundEditorPanel(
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
        )
    }
}
