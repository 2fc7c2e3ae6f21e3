/*
 * Builds the Compose UI for a light-sync screen from parameters alone and reports user actions
 * through callbacks, most of which carry a device address. LightSyncScreen derives the available
 * and selected rows and a summary string from the row list. It then lays out a fixed title bar, a
 * scrolling list of status, device and transmitter sections, and a fixed back button.
 * SyncDeviceRow draws one device with a selection checkbox, artwork, text and a status or connect
 * pill, using the same readiness rule as the screen. SyncRadioIcon draws a dot with two pairs of
 * arcs, scaled to whatever size its modifier gives.
 */
package com.belnefen.lightcontrol.devices

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnefen.lightcontrol.ink

/**
 * Holds no state of its own. The caller owns the rows, the connection and the transmitter values
 * and must recompose with new values after each callback; previewOnly is only forwarded to the
 * list items.
 */
@Composable
internal fun LightSyncScreen(
    rows: List<LightSyncRow>,
    connectingAddress: String?,
    connectionStatus: String,
    transmitterName: String?,
    transmitterSelected: Boolean,
    broadcastEnabled: Boolean,
    onToggle: (String, Boolean) -> Unit,
    onConnect: (String) -> Unit,
    onSearch: () -> Unit,
    onOpenTransmitter: () -> Unit,
    onRemoveTransmitter: () -> Unit,
    onBack: () -> Unit,
    previewOnly: Boolean = false
) {
    val scheme = MaterialTheme.colorScheme
    // Only rows that are ready and not updating count, so a selected flag on any other row never
    // reaches the summary. Example: one updating selected row, one ready selected row and one
    // ready unselected row give two available rows and one selected row, so the summary is that
    // row's name.
    val availableRows = rows.filter { it.ready && !it.updating }
    val selectedRows = availableRows.filter { it.selected }
    // Picks the summary by count: zero gives a fixed placeholder text, one gives that row's name,
    // and more give the count followed by a unit word.
    val deviceSummary = when (selectedRows.size) {
        0 -> "\u6682\u65e0\u540c\u6b65\u76ee\u6807"
        1 -> selectedRows[0].name
        else -> "${selectedRows.size} 台设备"
    }
    // With broadcast on, an empty selection shows the broadcast label alone; otherwise the label
    // and the device summary are joined with " + ".
    val selectedSummary = if (broadcastEnabled) {
        if (selectedRows.isEmpty()) "\u5e7f\u64ad\u63a7\u5236" else "\u5e7f\u64ad\u63a7\u5236 + $deviceSummary"
    } else {
        deviceSummary
    }
    // safeDrawingPadding keeps the title bar and back button clear of system bars and cutouts.
    Column(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(scheme.surface.copy(alpha = 0.72f))
                .padding(horizontal = 18.dp, vertical = 10.dp)
                .height(46.dp),
            contentAlignment = Alignment.Center
        ) {
            Text("\u706f\u5149\u540c\u6b65", color = ink, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        }
        // weight(1f) gives the list all height left between the two bars, so only the list scrolls
        // while the title and back button stay fixed.
        LazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentPadding = PaddingValues(start = 18.dp, top = 28.dp, end = 18.dp, bottom = 46.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item { LightSyncStatusItem(previewOnly) }
            // Receives both the unfiltered rows and the derived lists and summary, so the screen
            // and this item work from the same filtering.
            item {
                LightSyncDeviceListItems(
                    scheme = scheme,
                    rows = rows,
                    connectingAddress = connectingAddress,
                    connectionStatus = connectionStatus,
                    selectedSummary = selectedSummary,
                    selectedRows = selectedRows,
                    availableRows = availableRows,
                    onSearch = onSearch,
                    previewOnly = previewOnly,
                    onToggle = onToggle,
                    onConnect = onConnect
                )
            }
            item {
                LightSyncTransmitterItem(
                    transmitterSelected = transmitterSelected,
                    transmitterName = transmitterName,
                    onOpenTransmitter = onOpenTransmitter,
                    previewOnly = previewOnly,
                    onRemoveTransmitter = onRemoveTransmitter
                )
            }
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(scheme.surface.copy(alpha = 0.85f))
                .padding(horizontal = 18.dp, vertical = 10.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // clip comes before background and clickable, so both the gradient and the click
            // ripple stay inside the pill shape.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .clip(CircleShape)
                    .background(
                        Brush.horizontalGradient(
                            listOf(scheme.primary, scheme.secondary, scheme.tertiary)
                        )
                    )
                    .clickable(role = Role.Button, onClick = onBack),
                contentAlignment = Alignment.Center
            ) {
                Text("\u2039  \u8fd4\u56de", color = Color(0xFFFFFFFF), fontSize = 17.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * connecting and canConnect come from the caller; this row only reads them to choose the label and
 * whether the connect pill responds.
 */
@Composable
internal fun SyncDeviceRow(
    row: LightSyncRow,
    connecting: Boolean,
    canConnect: Boolean,
    onToggle: (String, Boolean) -> Unit,
    onConnect: (String) -> Unit,
    previewOnly: Boolean,
) {
    val scheme = MaterialTheme.colorScheme
    // Uses the same ready-and-not-updating rule as availableRows. selectedDevice also requires it,
    // so an unready row with a stale selected flag is drawn unchecked.
    val enabled = row.ready && !row.updating
    val accent = if (enabled) Color(0xFF34C759) else scheme.primary
    val selectedDevice = enabled && row.selected
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(scheme.surface)
            .border(
                if (selectedDevice) 1.4.dp else 1.dp,
                if (selectedDevice) accent.copy(alpha = 0.72f) else scheme.outlineVariant,
                RoundedCornerShape(22.dp)
            )
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The tap area narrows from 44dp to 28dp for a row that cannot be synced. The toggle is
        // disabled for such rows and in preview, and it passes the row address and the new checked
        // value to onToggle.
        Box(
            modifier = Modifier
                .width(if (enabled) 44.dp else 28.dp)
                .height(44.dp)
                .semantics {
                    // The spoken description names the action a tap would take, switching its
                    // wording on the current selection.
                    contentDescription = "${if (selectedDevice) "取消" else "加入"} ${row.name} 同步"
                }
                .toggleable(
                    value = selectedDevice,
                    enabled = enabled && !previewOnly,
                    role = Role.Checkbox,
                    onValueChange = { checked -> onToggle(row.address, checked) }
                ),
            contentAlignment = Alignment.Center
        ) {
            // A filled accent circle with a check mark when selected; otherwise an empty ring
            // whose border is fainter when the row cannot be synced.
            Box(
                modifier = Modifier
                    .size(22.dp)
                    .background(
                        if (selectedDevice) accent else Color.Transparent,
                        shape = CircleShape
                    )
                    .border(
                        width = 2.dp,
                        color = if (selectedDevice) accent else ink.copy(alpha = if (enabled) 0.40f else 0.20f),
                        shape = CircleShape
                    ),
                contentAlignment = Alignment.Center
            ) {
                if (selectedDevice) Text("✓", color = Color(0xFFFFFFFF), fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
        }
        Box(
            modifier = Modifier.size(58.dp).background(accent.copy(alpha = if (enabled) 0.18f else 0.10f), shape = CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(id = deviceTypeArtwork(row.profileKey)),
                contentDescription = null,
                modifier = Modifier.size(50.dp)
            )
        }
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(row.name, color = ink, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The detail text may wrap to two lines before it is cut off with an ellipsis, while
            // the name stays on one.
            Text(row.detail, color = ink.copy(alpha = 0.56f), fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis, lineHeight = 15.sp)
        }
        // For a ready row the pill is a solid, non-clickable status badge. Otherwise it becomes a
        // connect button that responds only when the row is not updating and the caller allows
        // connecting.
        Box(
            modifier = Modifier
                .height(if (enabled) 26.dp else 32.dp)
                .clip(CircleShape)
                .background(if (enabled) accent else accent.copy(alpha = 0.12f))
                .clickable(enabled = !enabled && !row.updating && canConnect, role = Role.Button) { onConnect(row.address) }
                .padding(horizontal = if (enabled) 10.dp else 12.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                if (row.updating) "更新中" else if (enabled) {
                    if (selectedDevice) "同步中" else "不同步"
                } else if (connecting) {
                    "连接中"
                } else {
                    "连接"
                },
                color = if (enabled) Color(0xFFFFFFFF) else accent,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * All sizes are fractions of the canvas, so the icon scales with its modifier; a non-square size
 * stretches the rings into ellipses.
 */
@Composable
internal fun SyncRadioIcon(modifier: Modifier, color: Color) {
    Canvas(modifier = modifier) {
        val width = size.width
        val height = size.height
        // The centre dot's radius is 7.5% of the width.
        drawCircle(color = color, radius = width * 0.075f, center = Offset(width * 0.5f, height * 0.5f))
        // Two rings at 25% and 43% of the size. Each ring's box is centred: at width 100 the inner
        // ring gets a 50-wide box with its top-left corner at 25.
        for (radius in listOf(0.25f, 0.43f)) {
            val arcSize = Size(width * radius * 2f, height * radius * 2f)
            val topLeft = Offset(width * (0.5f - radius), height * (0.5f - radius))
            // Angles run clockwise from three o'clock, so 135° to 225° is the left arc and -45° to
            // 45° the right one, giving two symmetric wave arcs. Both are stroked at 7% of the
            // width with round caps.
            drawArc(color = color, startAngle = 135f, sweepAngle = 90f, useCenter = false, topLeft = topLeft, size = arcSize, style = Stroke(width = width * 0.07f, cap = StrokeCap.Round))
            drawArc(color = color, startAngle = -45f, sweepAngle = 90f, useCenter = false, topLeft = topLeft, size = arcSize, style = Stroke(width = width * 0.07f, cap = StrokeCap.Round))
        }
    }
}
