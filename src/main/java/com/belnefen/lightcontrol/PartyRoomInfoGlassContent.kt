/*
 * Renders a party room's summary inside a glass card. A header row holds the room name, a host
 * line and a compact count badge, and a row of three pills shows occupancy, join mode and the
 * light-follow setting. An optional notice and an owner-only cover status message follow. All
 * content comes from the PartyRoomSummary given at construction, and isOwner and partyAccent only
 * affect the final status line.
 */
package com.belnefen.lightcontrol

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Called with a card's ColumnScope, as in GlassCard { PartyRoomInfoGlassContent(...)(this) }.
 */
internal class PartyRoomInfoGlassContent(
    private val room: PartyRoomSummary,
    private val isOwner: Boolean,
    private val partyAccent: Color
) {
    @Composable
    operator fun invoke(glassCard: ColumnScope) {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Weight 1f gives the title column all the width the badge leaves, so a long name
                // wraps and ellipsizes instead of pushing the badge out of the row.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        room.name,
                        color = ink,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.ExtraBold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        "房主 ${room.hostName}",
                        color = ink.copy(alpha = 0.58f),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1
                    )
                }
                // Only non-null counts are joined with a slash: online 12 and capacity 20 give
                // "12/20", online 12 with no capacity gives "12", and both null give an empty
                // string that ifBlank replaces with 在线.
                PartyCountBadge(
                    listOfNotNull(room.onlineCount?.toString(), room.capacity?.toString()).joinToString("/").ifBlank { "在线" },
                    compact = true,
                    iconSize = 28.dp
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Builds the same occupancy label as the badge above, so both show identical text.
                PartyMiniPill(
                    text = listOfNotNull(room.onlineCount?.toString(), room.capacity?.toString()).joinToString("/").ifBlank { "在线" },
                    icon = PartyMiniIcon.People
                )
                // Text and icon both follow isPrivate, so the lock icon appears only alongside
                // 密码加入.
                PartyMiniPill(
                    text = if (room.isPrivate) "密码加入" else "公开加入",
                    icon = if (room.isPrivate) PartyMiniIcon.Lock else PartyMiniIcon.Unlock
                )
                // Only the text changes with allowLightFollow; the Spark icon is shown either way.
                PartyMiniPill(
                    text = if (room.allowLightFollow) "灯效跟随" else "跟随关闭",
                    icon = PartyMiniIcon.Spark
                )
            }
            // A blank or whitespace-only notice adds no Text, so the 12dp spacing leaves no empty
            // gap.
            if (room.notice.isNotBlank()) {
                Text(
                    room.notice,
                    color = ink.copy(alpha = 0.60f),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // Cover review status is only shown to the room owner
            if (isOwner && room.coverStatus.message.isNotBlank()) {
                Text(
                    room.coverStatus.message,
                    color = partyAccent,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 17.sp
                )
            }
        }
    }
}
