/*
 * Builds the device center's cards and small labels on top of the shared item content.
 * DeviceCenterNotice turns a callback pair into a MutableState, so that content can raise a notice
 * simply by assigning a title and text pair. The account and protocol cards each remember one such
 * holder per callback. The row menu and the two search labels are plain pieces the device list
 * places.
 */
package com.belnefen.lightcontrol.devices

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The cards' notice holder: a pair written into it goes on to the screen's notice dialog. */
private class DeviceCenterNotice(private val onNotice: (String, String) -> Unit) : MutableState<Pair<String, String>> {
    /**
     * The initial empty pair is set directly, so the callback fires only on later writes, and it
     * fires on every write, even one that repeats the current pair.
     */
    override var value: Pair<String, String> = "" to ""
        set(notice) {
            field = notice
            onNotice(notice.first, notice.second)
        }

    override fun component1() = value
    /**
     * The destructured setter goes through value, so writes made this way reach the callback too.
     */
    override fun component2(): (Pair<String, String>) -> Unit = { value = it }
}

/** The three counts at the top of the device center: account cloud, this phone's history, nearby. */
@Composable
internal fun LazyItemScope.DeviceCenterAccountCard(
    isLoggedIn: Boolean,
    cloudStatus: String,
    cloud: List<DeviceCenterCloudRow>,
    rows: List<DeviceCenterLocalRow>,
    nearbyCount: Int,
    scheme: ColorScheme,
    onNotice: (String, String) -> Unit,
) {
    // A new callback instance gets a new holder, so notices always go to the latest callback.
    val notice = remember(onNotice) { DeviceCenterNotice(onNotice) }
    DeviceCenterHeaderStats(isLoggedIn, cloudStatus, cloud, rows, nearbyCount, scheme, notice)
}

/** Protocol update and the light-sync entry. */
@Composable
internal fun LazyItemScope.DeviceCenterProtocolCard(
    protocolStatus: String,
    scheme: ColorScheme,
    onAdvancedProtocol: () -> Unit,
    onRefreshProtocol: () -> Unit,
    onSync: () -> Unit,
    onNotice: (String, String) -> Unit,
) {
    val notice = remember(onNotice) { DeviceCenterNotice(onNotice) }
    // The call yields content that is then invoked with this lazy item scope.
    DeviceCenterItemContent(protocolStatus, onAdvancedProtocol, onRefreshProtocol, onSync, scheme, notice)(this)
}

/** The signed-in account's devices as the server lists them. */
@Composable
internal fun LazyItemScope.DeviceCenterCloudCard(
    isLoggedIn: Boolean,
    cloudStatus: String,
    cloud: List<DeviceCenterCloudRow>,
    scheme: ColorScheme,
    onRefreshCloud: () -> Unit,
) {
    // The cloud item is built the same way, here without a notice holder.
    DeviceCenterCloudItem(isLoggedIn, cloudStatus, cloud, scheme, onRefreshCloud)(this)
}

/** The connected devices picked as light-sync targets, named in one line. */
@Composable
internal fun DeviceCenterConnectedSummary(connected: List<DeviceCenterLocalRow>, scheme: ColorScheme) {
    // Only rows marked selected count, out of all the connected rows passed in.
    val selected = connected.filter { it.selected }
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // With 2 of 5 connected rows selected, this reads "已选 2/5 台同步设备".
        Text("已选 ${selected.size}/${connected.size} 台同步设备", color = scheme.primary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        // The names are joined with "、" and cut off with an ellipsis after two lines; with nothing
        // selected the line is empty.
        Text(
            selected.joinToString("、") { it.record.displayName },
            color = scheme.onSurface.copy(alpha = 0.62f),
            fontSize = 12.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** The long-press menu of a disconnected row; each item closes the menu first. */
@Composable
internal fun ColumnScope.DeviceCenterDeviceRowMenu(
    menuState: MutableState<Boolean>,
    row: DeviceCenterLocalRow,
    scheme: ColorScheme,
    onAction: () -> Unit,
    onReconnect: () -> Unit,
) {
    // A nearby row offers a direct connect, while any other row offers search and reconnect; both
    // call onReconnect.
    DropdownMenuItem(
        text = { Text(if (row.nearby) "连接" else "搜索重连", color = scheme.primary) },
        onClick = { menuState.value = false; onReconnect() },
    )
    // Removing the local history is drawn in the error colour to set it apart from reconnecting.
    DropdownMenuItem(
        text = { Text("移除本机历史", color = scheme.error) },
        onClick = { menuState.value = false; onAction() },
    )
}

@Composable
internal fun SearchButtonLabel() {
    // Label for the first search; RescanButtonLabel below is the one used after a scan.
    Text("搜索设备", fontWeight = FontWeight.Bold)
}

@Composable
internal fun RescanButtonLabel() {
    Text("重新搜索", fontWeight = FontWeight.Bold)
}
