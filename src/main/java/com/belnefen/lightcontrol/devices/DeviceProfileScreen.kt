/*
 * Shows and edits one remembered device. Local UI state is keyed on the device address, so
 * switching to another device resets the dialogs, the name field and the message. Avatar changes
 * from the photo picker, the cut-out job, a built-in pick or a restore all go through saveAvatar,
 * which writes to the store and sets the message line. The identity, protocol and firmware cards
 * come after the name editor. Forgetting the device, the avatar options and the built-in avatar
 * sheet each open as an overlay driven by their own flag.
 */
package com.belnefen.lightcontrol.devices

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnefen.lightcontrol.IosTopBar
import com.belnefen.lightcontrol.protocol.A3Identity
import com.belnefen.lightcontrol.ui.screens.home.HomeBackgroundAsset
import com.belnefen.lightcontrol.ui.screens.home.homeBackgroundBitmap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * One remembered device's profile: avatar (photo, cut-out, built-in or default), name, the
 * identity and connection rows, protocol update and the firmware card, and forgetting it here.
 */
@Composable
internal fun DeviceProfileScreen(
    title: String,
    record: RememberedDevice,
    store: DeviceLocalStore,
    connected: Boolean,
    signal: String,
    a3Identity: A3Identity?,
    protocolStatus: String,
    onRefreshProtocol: () -> Unit,
    onAdvancedProtocol: () -> Unit,
    onForget: () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val avatarOptions = remember(record.address) { mutableStateOf(false) }
    val systemAvatars = remember(record.address) { mutableStateOf(false) }
    // The field starts from the stored display name and is seeded again only when the address
    // changes.
    val name = remember(record.address) { mutableStateOf(record.displayName) }
    val renaming = remember(record.address) { mutableStateOf(false) }
    val forgetting = remember(record.address) { mutableStateOf(false) }
    // busy stays true while a cut-out runs, and the options sheet receives this flag.
    val busy = remember(record.address) { mutableStateOf(false) }
    val message = remember(record.address) { mutableStateOf("") }
    // avatar is the device's current artwork or null, and the bitmap below is decoded from it.
    val avatar = rememberDeviceArtwork(record)
    val bitmap = homeBackgroundBitmap(avatar)
    // A failed save keeps the old avatar and says why.
    fun saveAvatar(asset: HomeBackgroundAsset?, done: String): Boolean =
        runCatching { store.avatar(record.address, asset) }
            .onSuccess { message.value = done }
            .onFailure { message.value = it.message ?: "图像保存失败" }
            .isSuccess
    // Cancelling the picker gives a null uri, and nothing is saved.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { saveAvatar(HomeBackgroundAsset(it.toString()), "已更换设备图像") }
    }
    Column(Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 18.dp)) {
        IosTopBar(title, onBack)
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The card receives the flags it toggles: options, renaming and busy, and it shows the
            // message line.
            DeviceProfileCardContent(avatarOptions, name, record, renaming, busy, bitmap, avatar, message) {
                Text("重命名设备", fontWeight = FontWeight.Bold)
            }
            // The name editor opens under the card; a blank name is refused by the store.
            if (renaming.value) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(name.value, { name.value = it }, Modifier.weight(1f), singleLine = true)
                    // A store rejection with IllegalArgumentException reads as an empty name; on
                    // success the editor closes.
                    TextButton(onClick = {
                        runCatching { store.rename(record.address, name.value) }
                            .onSuccess { renaming.value = false; message.value = "已保存设备名称" }
                            .onFailure { message.value = if (it is IllegalArgumentException) "设备名称不能为空" else it.message ?: "设备名称保存失败" }
                    }) { Text("保存") }
                    // Cancel only closes the editor; the typed text stays in name and shows again
                    // when the editor is reopened.
                    TextButton(onClick = { renaming.value = false }) { Text("取消") }
                }
            }
            with(
                DeviceProfileCardContent(
                    record, a3Identity, false, context, connected, protocolStatus, {}, signal, onRefreshProtocol,
                    onAdvancedProtocol,
                ),
            ) { ColumnContent() }
            // The firmware card is keyed by the record's profile key and name.
            DeviceFirmwareCard(record.profileKey, record.name)
            TextButton(onClick = { forgetting.value = true }, modifier = Modifier.fillMaxWidth()) {
                Text("移除本机历史", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold)
            }
        }
    }
    if (forgetting.value) {
        // Both buttons close the confirmation; only confirm calls onForget.
        DeviceHistoryRemoveConfirmation(record, onConfirm = { forgetting.value = false; onForget() }, onCancel = { forgetting.value = false })
    }
    if (avatarOptions.value) {
        // The original is looked up on each composition while the sheet is open, and it drives the
        // restore-original entry.
        val original = originalDeviceAvatar(context, avatar)
        DeviceAvatarOptionsSheet(
            hasPhoto = avatar != null,
            hasCustom = avatar != null,
            busy = busy.value,
            onPhoto = { avatarOptions.value = false; photoPicker.launch(arrayOf("image/*")) },
            onCutout = {
                val source = avatar ?: return@DeviceAvatarOptionsSheet
                avatarOptions.value = false
                busy.value = true
                message.value = "正在抠图…"
                scope.launch {
                    try {
                        // If the job is cancelled, for example when the screen leaves composition,
                        // it is rethrown below instead of being shown as a failure.
                        val cutout = cutoutDeviceAvatar(context, source)
                        saveAvatar(cutout, "抠图完成")
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Throwable) {
                        // Any other error leaves the stored avatar untouched, and the message says
                        // so.
                        message.value = error.message ?: "抠图失败，原图已保留。"
                    } finally {
                        // busy is cleared on success, on failure and on cancellation alike.
                        busy.value = false
                    }
                }
            },
            onRestore = {
                avatarOptions.value = false
                if (saveAvatar(null, "已恢复默认图像")) {
                    // The cut-out files are discarded only once the reset to default has been
                    // saved.
                    avatar?.let { discardDeviceAvatarCutout(context, it) }
                }
            },
            onSystem = { avatarOptions.value = false; systemAvatars.value = true },
            onCancel = { avatarOptions.value = false },
            hasOriginal = original != null,
            onRestoreOriginal = {
                avatarOptions.value = false
                if (original?.let { saveAvatar(it, "已恢复原图") } != false) {
                    // original?.let gives null when there is no original, and null != false holds,
                    // so the discard also runs in that case; only a failed save skips it.
                    avatar?.let { discardDeviceAvatarCutout(context, it) }
                }
            },
        )
    }
    if (systemAvatars.value) {
        // The current avatar uri is passed so the sheet can mark the avatar already chosen.
        DeviceSystemAvatarSheet(
            selectedUri = avatar?.uri,
            onChoose = { systemAvatars.value = false; saveAvatar(it, "已选择系统头像") },
            onCancel = { systemAvatars.value = false },
        )
    }
}
