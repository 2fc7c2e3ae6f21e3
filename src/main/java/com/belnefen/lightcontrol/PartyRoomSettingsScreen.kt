/*
 * Shows the settings form for the entered room and turns its fields into one save call. Each
 * field's state is seeded from the room and re-seeded whenever the room id changes. The save
 * button validates the name, password and capacity before calling onSave, and a confirmation
 * dialog stands between the delete action and onDelete. Without a room, or for a non-owner, a
 * message shows in place of the form.
 */
package com.belnefen.lightcontrol

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The owner's room settings: name, privacy and password, capacity, notice and cover, saved
 * together, and the room's deletion after a confirmation. A member sees only that the settings are
 * the owner's.
 */
@Composable
internal fun PartyRoomSettingsScreen(
    selectedRoom: PartyRoomSummary?,
    isOwner: Boolean,
    statusText: String,
    onBack: () -> Unit,
    onSave: (String, Boolean, String, Int, String, String, String?) -> Unit,
    onDelete: () -> Unit,
) {
    val room = selectedRoom
    // Every field is remembered by room id. Entering another room re-seeds them all, while a fresh
    // copy of the same room, such as the one a save returns, keeps the values being edited.
    val roomCover = remember(room?.id) { mutableStateOf(room?.coverAsset.orEmpty()) }
    // The picture data stays null unless the form content sets it.
    val roomCoverData = remember(room?.id) { mutableStateOf<String?>(null) }
    val roomCoverEdited = remember(room?.id) { mutableStateOf(false) }
    val roomName = remember(room?.id) { mutableStateOf(room?.name.orEmpty()) }
    val validationMessage = remember(room?.id) { mutableStateOf("") }
    val roomPassword = remember(room?.id) { mutableStateOf(room?.password.orEmpty()) }
    // Capacity is edited as text, seeded with 20 when there is no room.
    val capacityText = remember(room?.id) { mutableStateOf((room?.capacity ?: 20).toString()) }
    val deleteConfirmVisible = remember(room?.id) { mutableStateOf(false) }
    val privateRoom = remember(room?.id) { mutableStateOf(room?.isPrivate == true) }
    val roomNotice = remember(room?.id) { mutableStateOf(room?.notice.orEmpty()) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(18.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        IosTopBar("房间设置", onBack)
        when {
            room == null -> Text("请先进入房间", color = ink, fontSize = 15.sp)
            !isOwner -> Text("只有房主可以修改房间设置", color = ink, fontSize = 15.sp)
            else -> {
                GlassCard {
                    // A blank cover is displayed as a fixed default asset, but that default is not
                    // what gets saved.
                    PartyRoomSettingsColumnContent(
                        roomCover.value.ifBlank { "party-cover-luna.png" }, roomCover, roomCoverData, roomCoverEdited, room,
                        roomName, validationMessage, roomPassword, capacityText, deleteConfirmVisible, statusText,
                        LocalPartyAccentColor.current, privateRoom, roomNotice,
                    )
                }
                PartyGradientButton("保存设置") {
                    // The text is parsed only on save: "abc" gives null and "150" is out of range,
                    // and both produce the capacity message.
                    val capacity = capacityText.value.toIntOrNull()
                    // The checks run in order and only the first failing message shows; a blank
                    // name together with a bad password shows only the name message.
                    validationMessage.value = when {
                        roomName.value.isBlank() -> "请输入房间名称"
                        // A private room needs a password of exactly four characters; a public
                        // room's password is not checked.
                        privateRoom.value && roomPassword.value.length != 4 -> "请设置 4 位数字密码"
                        capacity == null || capacity !in 1..100 -> "人数上限需在 1 到 100 之间"
                        else -> ""
                    }
                    // An empty message means capacity passed the range check, so it is not null
                    // here. Name and notice are trimmed, and the password goes as typed; the save
                    // action drops it for a public room.
                    if (validationMessage.value.isEmpty()) {
                        onSave(
                            roomName.value.trim(), privateRoom.value, roomPassword.value, capacity!!, roomNotice.value.trim(),
                            // An unchanged cover is sent as it is; a new picture goes as its data.
                            roomCover.value.takeIf { roomCoverEdited.value } ?: room.coverAsset, roomCoverData.value,
                        )
                    }
                }
            }
        }
    }
    // The dialog sits outside the column and shows only when the form content sets the flag;
    // confirming hides it before onDelete runs.
    if (deleteConfirmVisible.value) AlertDialog(
        onDismissRequest = { deleteConfirmVisible.value = false },
        confirmButton = {
            TextButton({
                deleteConfirmVisible.value = false
                onDelete()
            }) { Text("删除") }
        },
        dismissButton = { TextButton({ deleteConfirmVisible.value = false }) { Text("取消") } },
        title = { Text("删除当前房间？") },
        text = { Text("删除后成员会离开房间，房间不再出现在列表中。") },
    )
}
