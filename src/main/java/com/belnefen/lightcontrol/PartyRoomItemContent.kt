/*
 * Renders one lazy-list item as a card where the user picks a console colour and, as owner of a
 * non-null room, can sync or favourite a colour. Tapping a dot writes its name into the shared
 * selectedConsoleColor state, and the dot whose name matches is drawn as selected. Both buttons
 * send the first and third values of selectedColor, a separate parameter, through onSyncLight and
 * onFavoriteColor. controlStatus is shown last in the accent colour.
 */
package com.belnefen.lightcontrol

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class PartyRoomItemContent(
    private val isOwner: Boolean,
    private val room: PartyRoomSummary?,
    private val controlStatus: String,
    private val partyAccent: Color,
    private val consoleColors: List<Triple<String, Color, String>>,
    private val selectedConsoleColor: MutableState<String>,
    private val onSyncLight: (String, String, String) -> Unit,
    private val selectedColor: Triple<String, Color, String>,
    private val onFavoriteColor: (String, String) -> Unit
) {

    @Composable
    private fun LazyItemScope.invoke() {
        PartyWhiteCard(cornerRadius = 28.dp, horizontalPadding = 18.dp, verticalPadding = 12.dp) {
            Text("控制台颜色 / 收藏色", color = ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // This uses the same isOwner && room != null test that enables both buttons below, so
            // the text and the button states always agree.
            Text(
                if (isOwner && room != null) "房主同步会调用真实 Party 灯效接口；硬件写入由成员端跟随链路执行。" else "服务器同步 + 硬件控制需要房主权限和真实房间；当前展示受限控件边界。",
                color = muted,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 18.sp
            )
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Only name and colour are used here. Every dot gets weight 1f, so three colours
                // each take a third of the row, minus the 10.dp gaps.
                consoleColors.forEach { (name, color) ->
                    PartyConsoleColorDot(name, color, selectedConsoleColor.value == name, Modifier.weight(1f)) { selectedConsoleColor.value = name }
                }
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                CapsuleButton("同步颜色", Modifier.weight(1f), enabled = isOwner && room != null) {
                    // The first argument is the fixed mode "solid", followed by the colour's first
                    // and third values.
                    onSyncLight("solid", selectedColor.first, selectedColor.third)
                }
                CapsuleButton("收藏色", Modifier.weight(1f), enabled = isOwner && room != null) {
                    onFavoriteColor(selectedColor.first, selectedColor.third)
                }
            }
            Text(controlStatus, color = partyAccent, fontSize = 12.sp, fontWeight = FontWeight.Bold, lineHeight = 17.sp)
        }
    }
}
