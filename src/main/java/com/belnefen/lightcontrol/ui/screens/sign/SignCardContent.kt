/*
 * Renders the logo section of a sign editor card: a picker button, a progress row during a logo
 * import, and, once the draft has a logo, controls that each replace the shared draft with an
 * edited copy. Import flags, the pending URI and the generation counter are passed to chooseImage
 * and cancelImport, so the picker and cancel paths act on the caller's state.
 */
package com.belnefen.lightcontrol.ui.screens.sign

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.SignCardContent(
    importLogoState: MutableState<Boolean>,
    pickerLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    pendingImageUriState: MutableState<String?>,
    draftState: MutableState<SignDraft>,
    store: SignStore,
    importingState: MutableState<Boolean>,
    importGenerationState: MutableIntState
) {
    // Delegated var, so assigning draft writes draftState.
    var draft by draftState
    val importing by importingState
    val importLogo by importLogoState
    Text("Logo 叠加", fontSize = 18.sp)
    Text("支持透明 PNG，可从照片或文件选择图片。", fontSize = 12.sp)
    // Disabled while any import runs; the true argument is passed along with importLogoState.
    TextButton(onClick = { chooseImage(pickerLauncher, importLogoState, true) }, enabled = !importing) { Text("选择 Logo") }
    // Progress appears only when the running import is a logo import.
    if (importing && importLogo) {
        SignImportProgress("正在读取 Logo") { cancelImport(importGenerationState, pendingImageUriState, importingState) }
    }
    // An empty logo string hides all logo controls.
    if (draft.logo.isNotEmpty()) {
        SignToggle("显示 Logo", draft.logoShown) { draft = draft.copy(logoShown = it) }
        SignSlider("Logo 尺寸", draft.logoSize, 5f..50f) { draft = draft.copy(logoSize = it) }
        SignSlider("Logo 透明度", draft.logoOpacity, 10f..100f) { draft = draft.copy(logoOpacity = it) }
        Text("拖动 Logo 调整位置", fontSize = 12.sp)
        SignLogoPositionEditor(draft, store) { draft = it }
        // Positions are fractions from 0 to 1, so 0.5 on both axes is the centre.
        SignSlider("水平位置", draft.logoX, 0f..1f) { draft = draft.copy(logoX = it) }
        SignSlider("垂直位置", draft.logoY, 0f..1f) { draft = draft.copy(logoY = it) }
        Row {
            TextButton(onClick = { draft = draft.copy(logoX = 0.5f, logoY = 0.5f) }) { Text("居中") }
            // Any pending import is cancelled before the logo is cleared.
            TextButton(onClick = {
                cancelImport(importGenerationState, pendingImageUriState, importingState)
                draft = draft.copy(logo = "")
            }) { Text("删除") }
        }
    }
}
