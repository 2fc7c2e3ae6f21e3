/*
 * Renders the editable settings form for a party room inside the caller's column: cover picker,
 * name, privacy switch with an optional password, capacity, notice, a delete button and two status
 * lines. Every editable value lives in a MutableState owned by the caller, so edits made here are
 * visible to whatever later saves the room; this composable only writes those states, trimming or
 * filtering input as it does. Each field edit also clears validationMessage, so an error from an
 * earlier attempt disappears as soon as the user changes something. The delete button only raises
 * deleteConfirmVisible, and confirming or deleting is left to the caller.
 */
package com.belnefen.lightcontrol

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belnefen.lightcontrol.ui.screens.party.PartyCoverEditor

/**
 * Takes state holders instead of plain values so the caller keeps ownership and recomposes with
 * the new values. displayedCover and actionStatus are read-only inputs, and room is read only for
 * its cover status message.
 */
@Composable
internal fun ColumnScope.PartyRoomSettingsColumnContent(
    displayedCover: String,
    roomCoverState: MutableState<String>,
    roomCoverDataState: MutableState<String?>,
    roomCoverEditedState: MutableState<Boolean>,
    room: PartyRoomSummary,
    roomNameState: MutableState<String>,
    validationMessageState: MutableState<String>,
    roomPasswordState: MutableState<String>,
    capacityTextState: MutableState<String>,
    deleteConfirmVisibleState: MutableState<Boolean>,
    actionStatus: String,
    partyAccent: Color,
    privateRoomState: MutableState<Boolean>,
    roomNoticeState: MutableState<String>,
) {
    // Delegating through getValue and setValue lets the body read and assign each state like a
    // local variable, while every assignment still writes through to the caller's state object.
    var roomCover by roomCoverState
    var roomCoverData by roomCoverDataState
    var roomCoverEdited by roomCoverEditedState
    var roomName by roomNameState
    var validationMessage by validationMessageState
    var roomPassword by roomPasswordState
    var capacityText by capacityTextState
    var deleteConfirmVisible by deleteConfirmVisibleState
    var privateRoom by privateRoomState
    var roomNotice by roomNoticeState

    Column(
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The picker callback stores both the chosen cover and its data and sets roomCoverEdited
        // to true; nothing in this code sets that flag back to false.
        PartyCoverEditor(displayedCover) { cover, data ->
            roomCover = cover
            roomCoverData = data
            roomCoverEdited = true
        }
        // A freshly picked cover is pending review; otherwise show the server's cover status, if any.
        if (roomCoverData != null) {
            Text(
                text = "新封面尚未提交。保存后需审核，通过前继续显示当前封面。",
                color = Muted,
                fontSize = 12.sp,
                lineHeight = 17.sp,
            )
        } else if (room.coverStatus.message.isNotBlank()) {
            Text(
                text = room.coverStatus.message,
                color = Muted,
                fontSize = 12.sp,
                lineHeight = 17.sp,
            )
        }
        PartyFieldLabel("房间名称")
        // Each change is cut to 24 characters rather than rejected, so a 30-character paste keeps
        // its first 24.
        PartyTextInput(
            roomName,
            { roomNameValue ->
                roomName = roomNameValue.take(24)
                validationMessage = ""
            },
            "请输入房间名称",
        )
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    text = "私密房间",
                    color = Ink,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = "开启后列表会显示锁标识",
                    color = Muted,
                    fontSize = 12.sp,
                )
            }
            // Switching privacy off leaves roomPassword untouched, so turning it on again shows
            // the digits typed before.
            Switch(
                checked = privateRoom,
                onCheckedChange = {
                    privateRoom = it
                    validationMessage = ""
                },
            )
        }
        // The password field exists only while privateRoom is true.
        if (privateRoom) {
            PartyFieldLabel("房间密码")
            // Filtering happens before truncating, so non-digits never use up one of the four
            // places: "a12345" becomes "1234", whereas truncating first would give "123".
            PartyTextInput(
                roomPassword,
                { input ->
                    roomPassword = input.filter { it.isDigit() }.take(4)
                    validationMessage = ""
                },
                "设置 4 位数字密码",
                keyboardType = KeyboardType.NumberPassword,
            )
        }
        PartyFieldLabel("人数上限")
        // The same filter-then-take rule keeps at most three digits, so the text may be empty or
        // have leading zeros such as "007". Converting it to a number is left to whoever reads
        // capacityText.
        PartyTextInput(
            capacityText,
            { input ->
                capacityText = input.filter { it.isDigit() }.take(3)
                validationMessage = ""
            },
            "最多 100 人",
            true,
        )
        PartyFieldLabel("房间公告")
        // The notice box has a fixed 92dp height, and the text field below fills it, so longer
        // notices stay inside that area.
        Box(
            Modifier
                .fillMaxWidth()
                .height(92.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.95f))
                .border(1.dp, Color(0xFFE6DDF6), RoundedCornerShape(20.dp))
                .padding(12.dp),
        ) {
            // The cap of 120 uses the same length measure as the counter below, so the counter can
            // never go past 120/120.
            BasicTextField(
                value = roomNotice,
                onValueChange = {
                    roomNotice = it.take(120)
                    validationMessage = ""
                },
                modifier = Modifier.fillMaxSize(),
                textStyle = TextStyle(
                    color = Ink,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 20.sp,
                ),
                cursorBrush = SolidColor(partyAccent),
                decorationBox = { innerTextField ->
                    if (roomNotice.isEmpty()) {
                        // The placeholder is shown only while the notice is empty. innerTextField
                        // is still called on every pass, because without it the typed text and
                        // cursor would not be drawn.
                        Text(
                            text = "输入房间公告",
                            color = Muted,
                            fontSize = 15.sp,
                        )
                    }
                    innerTextField()
                },
            )
        }
        // The counter is right-aligned in the parent column and updates on each recomposition from
        // roomNotice.length.
        Text(
            text = "${roomNotice.length}/120",
            modifier = Modifier.align(Alignment.End),
            color = Muted.copy(alpha = 0.7f),
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
        // The test tag lets UI tests find this button. A tap only sets deleteConfirmVisible, so
        // nothing is deleted from here.
        Box(
            Modifier
                .fillMaxWidth()
                .height(46.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(Color(0xFFFF5FA2).copy(alpha = 0.1f))
                .border(1.dp, Color(0xFFFF5FA2).copy(alpha = 0.22f), RoundedCornerShape(18.dp))
                .testTag("party-delete-room-open-button")
                .clickable { deleteConfirmVisible = true },
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "删除当前房间",
                color = Color(0xFFFF5FA2),
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // The validation message is set outside this composable. It shows only while non-blank and
        // is cleared by any edit above.
        if (validationMessage.isNotBlank()) {
            Text(
                text = validationMessage,
                color = Color(0xFFD9366A),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 16.sp,
            )
        }
        // actionStatus is read-only here and appears in the accent color whenever the caller
        // passes a non-blank value.
        if (actionStatus.isNotBlank()) {
            Text(
                text = actionStatus,
                color = partyAccent,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 16.sp,
            )
        }
    }
}
