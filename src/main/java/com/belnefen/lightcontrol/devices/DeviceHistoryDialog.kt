/*
 * Shows a full-screen list of remembered devices with a normal mode and an edit mode. In normal
 * mode, tapping a row passes its address to onConnect. In edit mode, swiping or tapping a row only
 * stores it in recordToRemove. That opens a confirmation dialog, and only confirming calls
 * onRemove with the address. DeviceHistorySwipeRow keeps each row's drag offset and shows a remove
 * button under the row, while DeviceHistoryRecordContent draws the row body for both modes. The
 * records list comes from the caller and is never changed here, so a removed row goes away only
 * when the caller passes a new list.
 */
package com.belnefen.lightcontrol.devices

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.belnefen.lightcontrol.ui.screens.home.HomeBackgroundAsset
import com.belnefen.lightcontrol.ui.screens.home.HomeBackgroundCanvas
import com.belnefen.lightcontrol.ui.screens.home.homeBackgroundBitmap
import java.text.DateFormat
import java.util.Date
import kotlin.math.roundToInt

/**
 * Hands every outcome to the caller's callbacks: connect, remove, search and close. Its own state
 * is only the mode, the record waiting for confirmation and the two scroll positions.
 */
@Composable
fun DeviceHistoryDialog(
    records: List<RememberedDevice>,
    onConnect: (String) -> Unit,
    onRemove: (String) -> Unit,
    onDismiss: () -> Unit,
    onSearch: () -> Unit = onDismiss
) {
    // Plain remember means a pending confirmation is dropped on a configuration change, while the
    // editing flag, held with rememberSaveable, survives it.
    var recordToRemove by remember { androidx.compose.runtime.mutableStateOf<RememberedDevice?>(null) }
    var editing by rememberSaveable { androidx.compose.runtime.mutableStateOf(false) }
    // The two modes use separate list states, so each keeps its own scroll position when the user
    // switches between them.
    val historyListState = androidx.compose.foundation.lazy.rememberLazyListState()
    val editListState = androidx.compose.foundation.lazy.rememberLazyListState()
    val colors = MaterialTheme.colorScheme
    // Back leaves edit mode first, and only then closes the dialog
    val dialogBack = remember(editing, onDismiss) { { if (editing) editing = false else onDismiss() } }

    // With usePlatformDefaultWidth off and the Surface set to fillMaxSize, the dialog covers the
    // whole window instead of the platform's default dialog width.
    Dialog(
        onDismissRequest = dialogBack,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = colors.background) {
            Column(modifier = Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "本机历史记录",
                        modifier = Modifier.weight(1f),
                        color = colors.onBackground,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // Flips between the two modes, and the label switches to match the mode being
                    // left.
                    TextButton(onClick = { editing = !editing }) { Text(if (editing) "完成" else "编辑") }
                }
                if (editing) {
                    LazyColumn(
                        state = editListState,
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // A swipe-then-button press and a plain tap both set the same pending
                        // record, so every removal in edit mode passes through the confirmation
                        // dialog.
                        items(records) { record ->
                            DeviceHistorySwipeRow(
                                id = record.address,
                                onRemove = { recordToRemove = record },
                                onClick = { recordToRemove = record }
                            ) {
                                DeviceHistoryRecordContent(record, "移除", destructive = true)
                            }
                        }
                    }
                } else {
                    LazyColumn(
                        state = historyListState,
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Tapping calls onConnect with the address but does not close the dialog;
                        // closing is left to the caller.
                        items(records) { record ->
                            Surface(
                                modifier = Modifier.fillMaxWidth().clickable { onConnect(record.address) },
                                shape = RoundedCornerShape(22.dp),
                                color = colors.surface
                            ) {
                                DeviceHistoryRecordContent(record, "连接")
                            }
                        }
                    }
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // onSearch defaults to onDismiss, so when a caller gives no search handler
                    // this button just closes the dialog.
                    TextButton(onClick = onSearch) { Text("搜索设备") }
                    TextButton(onClick = onDismiss) { Text("关闭") }
                }
            }
        }
        // Copying the state into a local value allows the smart cast to non-null, and both lambdas
        // use this exact record rather than reading the state again later.
        val target = recordToRemove
        if (target != null) {
            // It is placed inside the Dialog content after the Surface, so the confirmation
            // appears on top of the full-screen list.
            DeviceHistoryRemoveConfirmation(
                record = target,
                onConfirm = {
                    onRemove(target.address)
                    recordToRemove = null
                },
                onCancel = { recordToRemove = null }
            )
        }
    }
}

/**
 * Tapping outside the alert counts as a cancel. Neither button removes anything itself; the
 * caller's lambdas decide what happens.
 */
@Composable
fun DeviceHistoryRemoveConfirmation(
    record: RememberedDevice,
    onConfirm: () -> Unit,
    onCancel: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text("移除", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = {
            TextButton(onClick = onCancel) {
                Text("取消", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        },
        title = { Text("移除本机历史记录", fontWeight = FontWeight.Bold) },
        text = { Text("仅移除 ${record.displayName} 的本机历史记录，不会解除账号绑定。") }
    )
}

/**
 * Lets a row slide left by up to 78dp to uncover a remove button. Snapping and tapping keep the
 * offset at either 0 or fully open once a gesture ends.
 */
@Composable
fun DeviceHistorySwipeRow(
    id: String,
    onRemove: () -> Unit,
    onClick: () -> Unit,
    content: @Composable () -> Unit
) {
    val density = LocalDensity.current
    // Drag deltas and the offset are measured in pixels, so the button width is converted once
    // with the current density.
    val removeWidth = with(density) { 78.dp.toPx() }
    // Keying on id resets the offset to 0 when this slot starts showing a different record.
    var offsetX by remember(id) { androidx.compose.runtime.mutableFloatStateOf(0f) }
    Box(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)), contentAlignment = Alignment.TopStart) {
        // The button is composed only while the row is pulled left, so a row at rest has nothing
        // underneath it.
        if (offsetX < 0f) {
            Box(modifier = Modifier.matchParentSize(), contentAlignment = Alignment.CenterEnd) {
                TextButton(
                    onClick = { offsetX = 0f; onRemove() },
                    modifier = Modifier.width(78.dp).fillMaxHeight().background(MaterialTheme.colorScheme.error, RoundedCornerShape(22.dp)),
                    enabled = offsetX <= -removeWidth * 0.99f,
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = MaterialTheme.colorScheme.onError
                    )
                ) { Text("移除", fontWeight = FontWeight.Bold) }
            }
        }
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .offset { IntOffset(offsetX.roundToInt(), 0) }
                .pointerInput(id, removeWidth) {
                    detectHorizontalDragGestures(
                        onHorizontalDrag = { change, dragAmount ->
                            change.consume()
                            offsetX = (offsetX + dragAmount).coerceIn(-removeWidth, 0f)
                        },
                        onDragCancel = { offsetX = 0f },
                        onDragEnd = { offsetX = if (offsetX < -removeWidth * 0.3f) -removeWidth else 0f }
                    )
                }
                .clickable { if (offsetX < 0f) offsetX = 0f else onClick() }
                .semantics {
                    // Gives accessibility services a direct remove action that skips the swipe. It
                    // also resets the offset and returns true to report the action as handled.
                    customActions = listOf(CustomAccessibilityAction("移除本机历史记录") { offsetX = 0f; onRemove(); true })
                },
            shape = RoundedCornerShape(22.dp),
            color = MaterialTheme.colorScheme.surface
        ) { content() }
    }
}

/**
 * Builds the row body shared by both modes. action and destructive only change the trailing label
 * and its color.
 */
@Composable
fun DeviceHistoryRecordContent(record: RememberedDevice, action: String, destructive: Boolean = false) {
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 82.dp).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // An avatar asset is built only when avatarUri is set; it carries the stored zoom and
        // position values.
        val avatarAsset = record.avatarUri?.let {
            HomeBackgroundAsset(it, record.avatarZoom, record.avatarX, record.avatarY)
        }
        val avatarBitmap = homeBackgroundBitmap(avatarAsset)
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center
        ) {
            // Both values must be present to draw the avatar; otherwise the artwork for the
            // record's profileKey is shown instead.
            if (avatarBitmap != null && avatarAsset != null) {
                HomeBackgroundCanvas(
                    bitmap = avatarBitmap,
                    asset = avatarAsset,
                    modifier = Modifier.fillMaxSize()
                )
            } else {
                Image(
                    painter = painterResource(id = deviceTypeArtwork(record.profileKey)),
                    contentDescription = null,
                    modifier = Modifier.size(44.dp)
                )
            }
        }
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(record.displayName, color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text("本机历史记录", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            Text(
                DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(record.lastConnected)),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp
            )
        }
        // Edit mode passes destructive as true, so its label uses the error color; normal mode
        // uses the primary color.
        Text(action, color = if (destructive) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}
