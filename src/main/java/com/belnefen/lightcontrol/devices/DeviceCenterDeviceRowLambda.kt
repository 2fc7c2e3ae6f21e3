/*
 * Renders the content of one device entry: a round avatar, the device name and status, a pill
 * button, and a dropdown menu of device actions. The class packs the row, a shared menu flag, the
 * color scheme and three callbacks into an object that can be used as a composable lambda, so
 * calling it draws the row. The menu flag is read by the dropdown and cleared both by its dismiss
 * handler and, possibly, by DeviceCenterDeviceRowMenu; nothing in this class sets it to true.
 */
package com.belnefen.lightcontrol.devices

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnefen.lightcontrol.ui.screens.home.HomeBackgroundAsset
import com.belnefen.lightcontrol.ui.screens.home.HomeBackgroundCanvas
import com.belnefen.lightcontrol.ui.screens.home.homeBackgroundBitmap

/**
 * Implements the composable function type directly, so an instance can be passed wherever a
 * composable lambda is expected; each recomposition rereads row and menuState.value.
 */
private class DeviceCenterDeviceRowLambda(
    private val row: DeviceCenterLocalRow,
    private val menuState: MutableState<Boolean>,
    private val scheme: ColorScheme,
    private val onProfile: () -> Unit,
    private val onReconnect: () -> Unit,
    private val onAction: () -> Unit,
)
    : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Null when the record has no avatar URI, which forces the artwork fallback below;
                // otherwise it carries the saved zoom and x/y offsets.
                val avatarAsset = row.record.avatarUri?.let {
                    HomeBackgroundAsset(
                        uri = it,
                        zoom = row.record.avatarZoom,
                        x = row.record.avatarX,
                        y = row.record.avatarY,
                    )
                }
                // Called even when avatarAsset is null; the result is only used once both it and
                // the asset pass the null check below.
                val avatarBitmap = homeBackgroundBitmap(avatarAsset)
                // The 58dp circle with a 14% primary tint backs both branches, so a missing avatar
                // still shows a tinted disc.
                Box(
                    modifier = Modifier
                        .size(58.dp)
                        .background(scheme.primary.copy(alpha = 0.14f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // Both values are tested so that each is smart-cast to non-null for
                    // HomeBackgroundCanvas.
                    if (avatarBitmap != null && avatarAsset != null) {
                        HomeBackgroundCanvas(
                            bitmap = avatarBitmap,
                            asset = avatarAsset,
                            modifier = Modifier.size(58.dp).clip(CircleShape),
                        )
                    } else {
                        // The fallback image is picked by profileKey; at 50dp it leaves a 4dp
                        // tinted ring inside the 58dp circle.
                        Image(
                            painter = painterResource(deviceTypeArtwork(row.record.profileKey)),
                            contentDescription = null,
                            modifier = Modifier.size(50.dp),
                        )
                    }
                }
                // weight(1f) gives this column whatever width is left, keeping the button at the
                // end; long names end in an ellipsis on one line.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    Text(row.record.displayName, color = scheme.onSurface, fontWeight = FontWeight.Bold, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(row.status, color = scheme.onSurface.copy(alpha = 0.56f), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
                // When connected, the button is filled with primary and has white text; otherwise
                // it gets a 12% primary tint and primary-colored text.
                TextButton(
                    onClick = onProfile,
                    shape = CircleShape,
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                    colors = ButtonDefaults.textButtonColors(
                        containerColor = if (row.connected) scheme.primary else scheme.primary.copy(alpha = 0.12f),
                        contentColor = if (row.connected) Color.White else scheme.primary,
                    ),
                ) {
                    // The label is a fixed string, the same for every device and connection state.
                    Text("头像是暂时的，等待官方升级固件")
                }
            }
            // The menu is only shown while the device is disconnected.
            DropdownMenu(
                expanded = menuState.value && !row.connected,
                onDismissRequest = { menuState.value = false },
            ) {
                // Gets the same menuState instance, so the menu content can close the menu after
                // an item calls onAction or onReconnect.
                DeviceCenterDeviceRowMenu(
                    menuState = menuState,
                    row = row,
                    scheme = scheme,
                    onAction = onAction,
                    onReconnect = onReconnect,
                )
            }
        }
    }
}
