/*
 * Renders a lazy-list item: a card telling the user to join a real room first, noting that room
 * details appear only after creating a room or joining through the server succeeds, plus a button
 * that hands control back through onBack.
 */
package com.belnefen.lightcontrol

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Declared on LazyItemScope so it can only be called inside a lazy list's item content; the body
 * never uses that receiver.
 */
@Composable
internal fun LazyItemScope.PartyRoomInfoItem(
    onBack: () -> Unit,
    partyAccent: Color,
) {
    PartyWhiteCard(
        minHeight = 24.dp,
        verticalGap = 14.dp,
        outerPadding = 7.dp,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PartyWirelessIcon(
                modifier = Modifier.size(24.dp),
                color = partyAccent,
            )
            // weight(1f) gives the text column all row width left after the 24 dp icon and 10 dp
            // gap, so long hint text wraps rather than overflowing the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "请先加入真实房间",
                    color = ink,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = "房间信息会在创建成功或服务器加入成功后展示。",
                    color = muted,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 17.sp,
                )
            }
        }
        // The button only forwards onBack; returning to the room list is left to the caller.
        PartyGradientButton(
            text = "返回房间列表",
            onClick = onBack,
        )
    }
}
