/*
 * Shows a full-screen tinted scrim with a bottom-anchored settings panel over whatever the caller
 * draws beneath it. Tapping the scrim calls dismissSettings, while the caller supplies the panel's
 * contents as a column-scoped slot.
 */
package com.belnefen.lightcontrol.ui.screens.sign

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

/** 全屏半透明遮罩 + 底部设置面板；点击遮罩关闭设置。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SignFullscreen(
    dismissSettings: () -> Unit,
    settingsContent: @Composable ColumnScope.() -> Unit,
) {
    DisposableEffect(Unit) {
        onDispose { }
    }

    // imePadding shrinks this Box when the soft keyboard opens, so the bottom-aligned panel rises
    // above it instead of being covered.
    Box(
        modifier = Modifier.fillMaxSize().imePadding(),
    ) {
        // 遮罩：无点击水波纹，点击即关闭
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(BottomSheetDefaults.ScrimColor)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = dismissSettings,
                )
                .semantics { contentDescription = "关闭灯牌设置" },
        )

        // Declared after the scrim, so it is drawn on top and touches on the panel reach it first
        // rather than the dismissing scrim. On wide screens the width cap keeps it centered, with
        // scrim visible on both sides.
        Surface(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .widthIn(max = BottomSheetDefaults.SheetMaxWidth)
                .fillMaxWidth(),
            shape = BottomSheetDefaults.ExpandedShape,
            color = MaterialTheme.colorScheme.background,
        ) {
            // Callers can place items directly and they stack vertically.
            Column {
                settingsContent()
            }
        }
    }
}
