/*
 * Builds the body of the home-screen display sheet inside a ColumnScope, with a header followed by
 * background, opacity, name-color and lightstick rows. Every setting arrives as a constructor
 * value and leaves through a callback, so the caller owns the state and must recompose this
 * content with fresh values to reflect changes. The name-color row only sets the shared
 * showNameColor flag. Clearing that color instead writes straight to the supplied
 * SharedPreferences.
 */
package com.belnefen.lightcontrol

import android.content.SharedPreferences
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

class HomeStyleSheetContent(
    private val onDismiss: () -> Unit,
    private val hasCustomBackground: Boolean,
    private val onRestoreDefault: () -> Unit,
    private val onChoosePhoto: () -> Unit,
    private val onMovePhoto: () -> Unit,
    private val overlayOpacity: Float,
    private val onOverlayOpacity: (Float) -> Unit,
    private val nameColorHex: String,
    private val prefs: SharedPreferences,
    private val imageOpacity: Float,
    private val onImageOpacity: (Float) -> Unit,
    private val onEditStick: () -> Unit,
    private val hideLightstick: Boolean,
    private val onToggleLightstick: () -> Unit,
    private val showNameColor: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        sheetScope: ColumnScope
    ) {
        HomeSheetHeader(title = "首页显示", subtitle = "设置背景和首页应援棒展示", onDismiss = onDismiss)
        // When hasCustomBackground is false, the restore and offset rows and both opacity sliders
        // are disabled, and their subtitles switch to say why.
        HomePanelRow(iconText = "↺", title = "还原默认背景", subtitle = if (hasCustomBackground) "恢复夭光默认背景" else "当前已使用默认背景", enabled = hasCustomBackground, onClick = onRestoreDefault)
        HomePanelRow(iconText = "图", title = "自定义背景", subtitle = "依次设置竖屏和横屏背景", onClick = onChoosePhoto)
        HomePanelRow(iconText = "↔", title = "自定义背景位移", subtitle = if (hasCustomBackground) "调整当前方向的背景位置" else "当前背景没有可移动余量", enabled = hasCustomBackground, onClick = onMovePhoto)
        HomeOpacitySliderRow(iconText = "◐", title = "色块透明度", subtitle = if (hasCustomBackground) "调整盖在自定义图片上方的色块强度" else "选择自定义背景后可调整", value = overlayOpacity, enabled = hasCustomBackground, onValueChange = onOverlayOpacity)
        HomePanelRow(
            iconText = "Aa",
            title = "设备名称颜色",
            subtitle = if (nameColorHex.isEmpty()) "当前跟随主题文字颜色" else "适配自定义首页背景上的名称显示",
            onClick = { showNameColor.value = true }
        )
        // An empty nameColorHex means no saved color, so the reset button appears only after a
        // color has been stored.
        if (nameColorHex.isNotEmpty()) {
            TextButton(
                // Dropping the saved color lets the name follow the theme text color again
                onClick = { prefs.edit().remove("device-name-color").apply() },
                modifier = with(sheetScope) { Modifier.align(Alignment.CenterHorizontally) }
            ) {
                Text("还原默认颜色", color = Color(0xFF34D399))
            }
        }
        HomeOpacitySliderRow(iconText = "图", title = "背景图透明度", subtitle = if (hasCustomBackground) "调整自定义图片本身的清晰程度" else "选择自定义背景后可调整", value = imageOpacity, enabled = hasCustomBackground, onValueChange = onImageOpacity)
        HomePanelRow(iconText = "↔", title = "主页应援棒大小及位置", subtitle = "在首页双指缩放、单指拖动", onClick = onEditStick)
        // hideLightstick decides all three texts: while hidden, the row offers to show the stick,
        // and otherwise it offers to hide it. The same onToggleLightstick callback serves both
        // directions.
        HomePanelRow(iconText = if (hideLightstick) "显" else "隐", title = if (hideLightstick) "显示主页应援棒" else "隐藏主页应援棒", subtitle = if (hideLightstick) "恢复首页中的应援棒图标" else "只保留背景和控制入口", onClick = onToggleLightstick)
    }
}
