/*
 * Lays out a sign editing screen by the width of its enclosing box: the class keeps the preview
 * composable and shared draft, selection, import and message state, and its invoke operator
 * chooses a two-column or stacked layout. Both layouts pass the same state holders to editContent.
 */
package com.belnefen.lightcontrol.ui.screens.sign

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The MutableState and MutableIntState holders are stored as references, so writes through them
 * reach every reader of the same holder.
 */
internal class LightSignScreenBoxContent(
    private val previewContent: @Composable () -> Unit,
    private val draft: MutableState<SignDraft>,
    private val reducedMotion: Boolean,
    private val preset: MutableState<String>,
    private val colorTarget: MutableState<String>,
    private val importLogo: MutableState<Boolean>,
    private val picker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val pendingImageUri: MutableState<String?>,
    private val store: SignStore,
    private val importing: MutableState<Boolean>,
    private val importGeneration: MutableIntState,
    private val message: MutableState<String?>,
) {
    /**
     * Being an extension on BoxWithConstraintsScope gives access to maxWidth, the enclosing box's
     * width constraint.
     */
    @Composable
    operator fun BoxWithConstraintsScope.invoke() {
        // A 720.dp box takes the Row branch and a 600.dp box the stacked Column; exactly 700.dp
        // counts as wide.
        if (maxWidth >= 700.dp) {
            // Preview and editor side by side on wide screens.
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Weight 1f on both columns splits the row evenly: 720.dp minus the 16.dp gap
                // leaves 352.dp each.
                Column(
                    modifier = Modifier.weight(1f),
                ) { previewContent() }
                Column(
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    modifier = Modifier.weight(1f),
                ) {
                    // editContent returns a composable that the trailing () calls at once.
                    editContent(
                        draft,
                        reducedMotion,
                        preset,
                        colorTarget,
                        importLogo,
                        picker,
                        pendingImageUri,
                        store,
                        importing,
                        importGeneration,
                        message,
                        true,
                    )()
                }
            }
        } else {
            // On narrow screens the preview sits above the editor, 16.dp apart.
            Column(
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                previewContent()
                editContent(
                    draft,
                    reducedMotion,
                    preset,
                    colorTarget,
                    importLogo,
                    picker,
                    pendingImageUri,
                    store,
                    importing,
                    importGeneration,
                    message,
                    true,
                )()
            }
        }
    }
}
