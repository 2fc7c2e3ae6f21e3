/*
 * Renders a device-management screen in Jetpack Compose: a top bar above a width-capped lazy list
 * of account, protocol, cloud, connected-device and history sections, plus two dialogs. The screen
 * holds only two pieces of UI state, an account notice and a row awaiting a destructive action.
 * Every data change goes out through the callback parameters, so the caller owns the device lists.
 * Sections that want to disconnect or remove a row only set the pending row, and a confirmation
 * dialog then turns it into a call keyed by the record's address. Private helpers draw card
 * shells, empty states, Canvas symbols and device rows whose swipe, long-press and accessibility
 * actions all lead to that same action callback.
 */
package com.belnefen.lightcontrol.devices

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnefen.lightcontrol.IosTopBar

/**
 * Stateless apart from the two remembered dialog states: the caller supplies the lists and status
 * strings, and every user decision is reported back through the callbacks. Disconnect and remove
 * are reported only after the user confirms them in a dialog.
 */
@Composable
internal fun DeviceCenterScreen(
    title: String,
    isLoggedIn: Boolean,
    cloudStatus: String,
    cloud: List<DeviceCenterCloudRow>,
    rows: List<DeviceCenterLocalRow>,
    nearbyCount: Int,
    protocolStatus: String,
    scanStatus: String,
    onBack: () -> Unit,
    onSearch: () -> Unit,
    onRefreshCloud: () -> Unit,
    onRefreshProtocol: () -> Unit,
    onSync: () -> Unit,
    onProfile: (String) -> Unit,
    onDisconnect: (String) -> Unit,
    onRemove: (String) -> Unit,
    onReconnect: (String) -> Unit,
    onAdvancedProtocol: () -> Unit = {}
) {
    // Row waiting for confirmation; null means no dialog is shown. A later request replaces an
    // earlier one, so at most one confirmation is ever open. Plain remember does not survive the
    // activity being recreated, so a pending dialog is dropped then.
    val pendingActionState = remember { mutableStateOf<DeviceCenterLocalRow?>(null) }
    var pendingAction by pendingActionState
    // Title and message shared by the account and protocol cards through their onNotice lambdas; a
    // second notice overwrites the first instead of queueing.
    var accountNotice by remember { mutableStateOf<Pair<String, String>?>(null) }
    val scheme = MaterialTheme.colorScheme
    // Splits rows by the connected flag, keeping their order, so each row lands in exactly one of
    // the two lists. Both lists are rebuilt on every recomposition.
    val connected = rows.filter { it.connected }
    val history = rows.filter { !it.connected }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .padding(top = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // Uses the same 760dp cap and 18dp horizontal inset as the list below, so the top bar's
        // edges line up with the cards on wide screens.
        Box(modifier = Modifier.widthIn(max = 760.dp).fillMaxWidth().padding(horizontal = 18.dp), contentAlignment = Alignment.TopStart) {
            IosTopBar(title = title, onBack = onBack)
        }
        // weight(1f) gives the list whatever height is left under the top bar, so the list scrolls
        // inside the screen instead of growing past it.
        LazyColumn(
            modifier = Modifier
                .widthIn(max = 760.dp)
                .fillMaxWidth()
                .weight(1f),
            contentPadding = PaddingValues(start = 18.dp, top = 28.dp, end = 18.dp, bottom = 46.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Each section is a single lazy item, so laziness works per section: the whole
            // connected list is composed as one item even when it is long.
            item {
                DeviceCenterAccountCard(
                    isLoggedIn = isLoggedIn,
                    cloudStatus = cloudStatus,
                    cloud = cloud,
                    rows = rows,
                    nearbyCount = nearbyCount,
                    scheme = scheme,
                    onNotice = { title, message -> accountNotice = title to message }
                )
            }
            // Shares the same notice lambda as the account card, so both cards raise the one
            // notice dialog.
            item {
                DeviceCenterProtocolCard(
                    protocolStatus = protocolStatus,
                    scheme = scheme,
                    onAdvancedProtocol = onAdvancedProtocol,
                    onRefreshProtocol = onRefreshProtocol,
                    onSync = onSync,
                    onNotice = { title, message -> accountNotice = title to message }
                )
            }
            item {
                DeviceCenterCloudCard(
                    isLoggedIn = isLoggedIn,
                    cloudStatus = cloudStatus,
                    cloud = cloud,
                    scheme = scheme,
                    onRefreshCloud = onRefreshCloud
                )
            }
            // onAction only records the row; nothing is disconnected until the dialog's confirm
            // button is pressed.
            item {
                with(DeviceCenterConnectedSection(
                    connected = connected,
                    scheme = scheme,
                    onSearch = onSearch,
                    onProfile = onProfile,
                    onReconnect = onReconnect,
                    pending = pendingActionState
                )) { invoke() }
            }
            // Gets only the rows whose connected flag is false, plus scanStatus, which the
            // connected section does not receive.
            item {
                DeviceCenterCard(title = "本机历史设备") {
                    with(DeviceCenterHistorySection(
                        history = history,
                        scanStatus = scanStatus,
                        scheme = scheme,
                        onSearch = onSearch,
                        onProfile = onProfile,
                        onReconnect = onReconnect,
                        pending = pendingActionState
                    )) { invoke() }
                }
            }
        }
    }
    // Destructures the pair. Both dismissing and confirming clear the state, and that removes the
    // dialog on the next recomposition.
    accountNotice?.let { (title, detail) ->
        AlertDialog(
            onDismissRequest = { accountNotice = null },
            confirmButton = {
                TextButton(onClick = { accountNotice = null }) { Text("知道了") }
            },
            title = { Text(title) },
            text = { Text(detail) }
        )
    }
    // The row is captured when the dialog is composed, and its connected flag picks the call. For
    // example, a connected row calls onDisconnect(address), and a history row calls
    // onRemove(address). The state is cleared before the callback runs, so the dialog closes even
    // if the callback triggers a recomposition.
    pendingAction?.let { row ->
        AlertDialog(
            onDismissRequest = { pendingAction = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingAction = null
                        if (row.connected) onDisconnect(row.record.address) else onRemove(row.record.address)
                    }
                ) {
                    // The error colour marks the confirm action as destructive; the label follows
                    // the same connected test as the callback above.
                    Text(
                        text = if (row.connected) "断开" else "移除",
                        color = MaterialTheme.colorScheme.error
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingAction = null }) { Text("取消") }
            },
            title = { Text(if (row.connected) "断开设备？" else "移除本机历史？") },
            text = {
                Text(
                    if (row.connected) {
                        "断开 ${row.record.displayName}，保留账号绑定和本机历史。"
                    } else {
                        "仅移除 ${row.record.displayName} 在这台手机上的连接记录，账号绑定不受影响。"
                    }
                )
            }
        )
    }
}

/**
 * Shared card shell: a translucent surface with a 28dp corner, a 1dp outline border and an 18dp
 * inner padding, with children stacked 12dp apart.
 */
@Composable
internal fun DeviceCenterCard(
    title: String,
    content: @Composable ColumnScope.() -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(28.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.70f)
        ),
        border = androidx.compose.foundation.BorderStroke(
            1.dp,
            MaterialTheme.colorScheme.outlineVariant
        )
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // An empty title skips the header entirely, so the content starts directly at the top
            // padding instead of below a blank line.
            if (title.isNotEmpty()) {
                Text(
                    text = title,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            content()
        }
    }
}

/**
 * Centred placeholder of an icon disc, a title and a detail line. A non-null symbol takes priority
 * over the account flag, and the account flag only changes what the Canvas draws and how large it
 * is.
 */
@Composable
internal fun DeviceCenterEmptyState(
    title: String,
    detail: String,
    account: Boolean = false,
    symbol: String? = null
) {
    // Colours are read here because MaterialTheme.colorScheme is a composable getter and cannot be
    // called inside the Canvas draw lambda.
    val c = MaterialTheme.colorScheme.primary
    val surface = MaterialTheme.colorScheme.surface
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Box(
            modifier = Modifier
                .size(116.dp)
                .background(c.copy(alpha = 0.08f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // The braceless else covers only the Canvas call that follows it, so the Canvas is
            // drawn only when no symbol is given.
            if (symbol != null) {
                DeviceCenterSymbol(kind = symbol, tint = c, modifier = Modifier.size(58.dp))
            } else
            Canvas(modifier = Modifier.size(if (account) 72.dp else 58.dp)) {
                // Draws a ring, a small head dot and a half-ellipse below it, then a badge at the
                // lower left. A surface-coloured disk slightly larger than the primary badge is
                // drawn first, leaving a gap between badge and figure. The bar and dot painted in
                // surface colour cut an exclamation-style mark out of the badge. At 72dp the ring
                // radius is 0.40 × 72 = 28.8dp with a stroke of about 6.5dp.
                if (account) {
                    drawCircle(c, radius = size.width * 0.40f, center = Offset(size.width * 0.56f, size.height * 0.44f), style = Stroke(size.width * 0.09f))
                    drawCircle(c, radius = size.width * 0.14f, center = Offset(size.width * 0.56f, size.height * 0.33f))
                    drawArc(c, 180f, 180f, true, Offset(size.width * 0.29f, size.height * 0.50f), Size(size.width * 0.54f, size.height * 0.43f))
                    drawCircle(surface, size.width * 0.26f, Offset(size.width * 0.20f, size.height * 0.75f))
                    drawCircle(c, size.width * 0.23f, Offset(size.width * 0.20f, size.height * 0.75f))
                    drawLine(surface, Offset(size.width * 0.20f, size.height * 0.63f), Offset(size.width * 0.20f, size.height * 0.75f), size.width * 0.065f, StrokeCap.Round)
                    drawCircle(surface, size.width * 0.035f, Offset(size.width * 0.20f, size.height * 0.85f))
                } else {
                    // Draws a centre dot, then two pairs of 100° arcs facing right (−50°..50°) and
                    // left (130°..230°), and a diagonal stroke across them. The stroke stays a
                    // fixed 3dp rather than scaling with the size.
                    drawCircle(c, 3.dp.toPx(), center)
                    // The offset centres each scaled square. For example, at 58dp and scale 0.50
                    // the arc box is 29dp wide and starts 14.5dp in from each edge.
                    listOf(0.50f, 0.85f).forEach { scale ->
                        drawArc(c, -50f, 100f, false, Offset(size.width * (1 - scale) / 2, size.height * (1 - scale) / 2), Size(size.width * scale, size.height * scale), style = Stroke(3.dp.toPx()))
                        drawArc(c, 130f, 100f, false, Offset(size.width * (1 - scale) / 2, size.height * (1 - scale) / 2), Size(size.width * scale, size.height * scale), style = Stroke(3.dp.toPx()))
                    }
                    drawLine(c, Offset(size.width * 0.16f, size.height * 0.16f), Offset(size.width * 0.84f, size.height * 0.84f), 3.dp.toPx())
                }
            }
        }
        Text(title, color = MaterialTheme.colorScheme.onSurface, fontSize = 20.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Text(detail, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.62f), fontSize = 15.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
    }
}

/**
 * Draws a small vector symbol chosen by the kind string; any kind other than the four named ones
 * falls through to the arc symbol in the else branch. All shapes are given as fractions of the
 * canvas, so they scale with the modifier's size.
 */
@Composable
internal fun DeviceCenterSymbol(kind: String, tint: Color, modifier: Modifier) {
    Canvas(modifier = modifier) {
        // The stroke is 8.5% of the shorter side but never thinner than 1.5dp. For example, 58dp
        // gives about 4.9dp, 22dp gives about 1.9dp, and 16dp would give 1.36dp, which is raised
        // to 1.5dp.
        val stroke = Stroke(width = (size.minDimension * 0.085f).coerceAtLeast(1.5.dp.toPx()), cap = StrokeCap.Round)
        when (kind) {
            "box" -> {
                // A closed hexagon outline comes first. Each later moveTo starts a new subpath, so
                // the inner edges and the diagonal are stroked as separate segments and are not
                // joined back to the outline.
                val boxPath = Path().apply {
                    moveTo(size.width * 0.12f, size.height * 0.30f)
                    lineTo(size.width * 0.50f, size.height * 0.10f)
                    lineTo(size.width * 0.88f, size.height * 0.30f)
                    lineTo(size.width * 0.88f, size.height * 0.73f)
                    lineTo(size.width * 0.50f, size.height * 0.94f)
                    lineTo(size.width * 0.12f, size.height * 0.73f)
                    close()
                    moveTo(size.width * 0.12f, size.height * 0.30f)
                    lineTo(size.width * 0.50f, size.height * 0.51f)
                    lineTo(size.width * 0.88f, size.height * 0.30f)
                    moveTo(size.width * 0.50f, size.height * 0.51f)
                    lineTo(size.width * 0.50f, size.height * 0.94f)
                    moveTo(size.width * 0.30f, size.height * 0.20f)
                    lineTo(size.width * 0.68f, size.height * 0.41f)
                }
                drawPath(boxPath, tint, style = stroke)
            }
            "history" -> {
                // A ring with two hands from the centre: one straight up to 24% height and one
                // down-right to (0.69, 0.61).
                drawCircle(color = tint, radius = size.minDimension * 0.40f, center = center, style = stroke)
                drawLine(tint, center, Offset(size.width * 0.50f, size.height * 0.24f), stroke.width, StrokeCap.Round)
                drawLine(tint, center, Offset(size.width * 0.69f, size.height * 0.61f), stroke.width, StrokeCap.Round)
            }
            "refresh" -> {
                // Two 125° arcs on opposite sides of the same circle, leaving two 55° gaps; the
                // pairs of short lines below form an arrowhead near the end of each arc.
                drawArc(tint, 205f, 125f, false, Offset(size.width * 0.14f, size.height * 0.14f), Size(size.width * 0.72f, size.height * 0.72f), style = stroke)
                drawArc(tint, 25f, 125f, false, Offset(size.width * 0.14f, size.height * 0.14f), Size(size.width * 0.72f, size.height * 0.72f), style = stroke)
                drawLine(tint, Offset(size.width * 0.87f, size.height * 0.27f), Offset(size.width * 0.91f, size.height * 0.43f), stroke.width, StrokeCap.Round)
                drawLine(tint, Offset(size.width * 0.91f, size.height * 0.43f), Offset(size.width * 0.75f, size.height * 0.40f), stroke.width, StrokeCap.Round)
                drawLine(tint, Offset(size.width * 0.13f, size.height * 0.73f), Offset(size.width * 0.09f, size.height * 0.57f), stroke.width, StrokeCap.Round)
                drawLine(tint, Offset(size.width * 0.09f, size.height * 0.57f), Offset(size.width * 0.25f, size.height * 0.60f), stroke.width, StrokeCap.Round)
            }
            "warning" -> {
                // A triangle outline with a vertical bar and a dot under it. The dot radius is
                // derived from the stroke width so that it matches the bar's thickness.
                val triangle = Path().apply {
                    moveTo(size.width * 0.50f, size.height * 0.08f)
                    lineTo(size.width * 0.94f, size.height * 0.88f)
                    lineTo(size.width * 0.06f, size.height * 0.88f)
                    close()
                }
                drawPath(triangle, tint, style = stroke)
                drawLine(tint, Offset(size.width * 0.50f, size.height * 0.38f), Offset(size.width * 0.50f, size.height * 0.60f), stroke.width, StrokeCap.Round)
                drawCircle(tint, radius = stroke.width * 0.55f, center = Offset(size.width * 0.50f, size.height * 0.75f))
            }
            else -> {
                // Unlike the empty-state arcs, this fallback has no diagonal line, and its stroke
                // scales with the canvas instead of staying fixed at 3dp.
                drawCircle(tint, 2.dp.toPx(), center)
                listOf(0.52f, 0.92f).forEach { scale ->
                    drawArc(tint, -50f, 100f, false, Offset(size.width * (1 - scale) / 2, size.height * (1 - scale) / 2), Size(size.width * scale, size.height * scale), style = stroke)
                    drawArc(tint, 130f, 100f, false, Offset(size.width * (1 - scale) / 2, size.height * (1 - scale) / 2), Size(size.width * scale, size.height * scale), style = stroke)
                }
            }
        }
    }
}

/**
 * Read-only row for a cloud device: it has no click or swipe handling, and only its text and chips
 * change with the data.
 */
@Composable
internal fun DeviceCenterCloudDeviceRow(row: DeviceCenterCloudRow) {
    val scheme = MaterialTheme.colorScheme
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = scheme.surface.copy(alpha = 0.70f),
        border = androidx.compose.foundation.BorderStroke(1.dp, scheme.outlineVariant)
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Box(
                modifier = Modifier.size(42.dp).background(scheme.primary.copy(alpha = 0.12f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                DeviceCenterSymbol(kind = "box", tint = scheme.primary, modifier = Modifier.size(22.dp))
            }
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(row.name, color = scheme.onSurface, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                // A blank detail is omitted rather than shown as an empty line, so the name sits
                // directly above the chips.
                if (row.detail.isNotBlank()) {
                    Text(row.detail, color = scheme.onSurface.copy(alpha = 0.56f), fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // This first chip is always shown. The status chip beside it appears only when
                    // the status is not blank.
                    Text("账号云端", color = scheme.primary, fontSize = 10.sp, fontWeight = FontWeight.Bold, modifier = Modifier.background(scheme.primary.copy(alpha = 0.12f), CircleShape).padding(horizontal = 7.dp, vertical = 3.dp))
                    if (row.status.isNotBlank()) {
                        Text(row.status, color = scheme.onSurface.copy(alpha = 0.56f), fontSize = 10.sp, fontWeight = FontWeight.Bold, modifier = Modifier.background(scheme.onSurface.copy(alpha = 0.06f), CircleShape).padding(horizontal = 7.dp, vertical = 3.dp))
                    }
                }
            }
        }
    }
}

/**
 * The opt-in is needed for FlowRow, which is used for the wrapping chip line below.
 */
@OptIn(ExperimentalLayoutApi::class, androidx.compose.foundation.ExperimentalFoundationApi::class)
@Composable
internal fun DeviceCenterDeviceRow(
    row: DeviceCenterLocalRow,
    onProfile: () -> Unit,
    onAction: () -> Unit,
    onReconnect: () -> Unit
) {
    val scheme = MaterialTheme.colorScheme
    // Keyed by address, so if this slot is reused for a different record the long-press menu
    // starts closed.
    var longMenu by remember(row.record.address) { mutableStateOf(false) }
    // Returning false always rejects the dismissed state, so the row springs back after a swipe.
    // Only an end-to-start swipe on a row that is not updating fires onAction, and the caller then
    // shows its confirmation dialog. The state keeps its first lambda, so it reads the latest row.
    val currentRow by rememberUpdatedState(row)
    val currentOnAction by rememberUpdatedState(onAction)
    val swipe = rememberSwipeToDismissBoxState(
        confirmValueChange = {
            if (it == SwipeToDismissBoxValue.EndToStart && !currentRow.updating) currentOnAction()
            // Keep the row in place; swiping only triggers the action.
            false
        }
    )
    // Start-to-end swiping is always off, and end-to-start is turned off while the row is
    // updating, so the gesture itself is blocked during an update as well as the callback.
    SwipeToDismissBox(
        state = swipe,
        enableDismissFromStartToEnd = false,
        enableDismissFromEndToStart = !row.updating,
        modifier = Modifier
            .clip(RoundedCornerShape(22.dp))
            .semantics {
                // Custom accessibility actions are offered for the swipe and connect gestures, and
                // none are offered while the row is updating. Returning true from each action
                // reports it as handled.
                customActions = (
                    if (row.updating) emptyList() else buildList {
                        add(
                            CustomAccessibilityAction(
                                label = if (row.connected) "断开连接" else "移除本机历史",
                                action = { onAction(); true }
                            )
                        )
                        // The reconnect action is offered only for rows that are not connected;
                        // its label depends on whether the device is nearby.
                        if (!row.connected) {
                            add(
                                CustomAccessibilityAction(
                                    label = if (row.nearby) "连接" else "搜索重连",
                                    action = { onReconnect(); true }
                                )
                            )
                        }
                    }
                )
            },
        backgroundContent = {
            if (swipe.dismissDirection != SwipeToDismissBoxValue.Settled) {
                // The red background is composed only while a swipe is in progress, that is, while
                // dismissDirection is not Settled, so nothing shows behind a row at rest.
                Box(
                    modifier = Modifier.fillMaxSize().background(scheme.errorContainer).padding(14.dp),
                    contentAlignment = Alignment.CenterEnd
                ) {
                    Text(
                        if (row.connected) "断开" else "移除",
                        color = scheme.onErrorContainer
                    )
                }
            }
        }
    ) {
        // A tap always opens the profile. A long press opens the menu only for disconnected rows,
        // and a long press on a connected row does nothing.
        Surface(
            modifier = Modifier.fillMaxWidth().combinedClickable(
                onClick = onProfile,
                onLongClick = { if (!row.connected) longMenu = true }
            ),
            shape = RoundedCornerShape(22.dp),
            color = scheme.surface.copy(alpha = 0.70f),
            border = androidx.compose.foundation.BorderStroke(1.dp, scheme.outlineVariant)
        ) {
            Row(
                modifier = Modifier.padding(13.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The glyph checks lighting before connected, so a row that is both lighting and
                // connected shows the lighting glyph.
                Box(modifier = Modifier.size(46.dp).background(scheme.primary.copy(alpha = 0.14f), CircleShape), contentAlignment = Alignment.Center) {
                    Text(
                        when {
                            row.lighting -> "◐"
                            row.connected -> "◉"
                            else -> "○"
                        },
                        color = scheme.primary,
                        fontSize = 18.sp
                    )
                }
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(row.record.displayName, color = scheme.onSurface, fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // FlowRow wraps the chips onto extra lines when the name column is narrow
                    // instead of clipping them.
                    androidx.compose.foundation.layout.FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Connected rows get the primary colour and a tinted chip; other rows get
                        // muted text on a faint chip.
                        Text(row.statusText, color = if (row.connected) scheme.primary else scheme.onSurface.copy(alpha = 0.62f), fontSize = 10.sp, fontWeight = FontWeight.Bold, modifier = Modifier.background(if (row.connected) scheme.primary.copy(alpha = 0.12f) else scheme.onSurface.copy(alpha = 0.06f), CircleShape).padding(horizontal = 7.dp, vertical = 3.dp))
                        // The account chip is skipped when the account text is blank; the status
                        // and update chips are always shown.
                        if (row.account.isNotBlank()) Text(row.account, color = scheme.onSurface.copy(alpha = 0.62f), fontSize = 10.sp, fontWeight = FontWeight.Bold, modifier = Modifier.background(scheme.onSurface.copy(alpha = 0.06f), CircleShape).padding(horizontal = 7.dp, vertical = 3.dp))
                        // The update chip uses the primary colour when the device is nearby and
                        // muted text otherwise.
                        Text(row.updateText, color = if (row.nearby) scheme.primary else scheme.onSurface.copy(alpha = 0.52f), fontSize = 10.sp, fontWeight = FontWeight.Bold, modifier = Modifier.background(scheme.surface.copy(alpha = 0.95f), CircleShape).padding(horizontal = 7.dp, vertical = 3.dp))
                    }
                }
                // Trailing slot priority: a spinner while updating, otherwise a connect button for
                // disconnected rows, and a chevron for connected ones.
                if (row.updating) CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                else if (!row.connected) TextButton(onClick = onReconnect) { Text("连接") }
                else Text("›", color = scheme.onSurface.copy(alpha = 0.35f), fontSize = 22.sp)
            }
            // The menu is composed only while this condition holds, so it vanishes if the row
            // becomes connected while open. Each item closes the menu before calling its callback.
            if (longMenu && !row.connected) androidx.compose.material3.DropdownMenu(expanded = true, onDismissRequest = { longMenu = false }) {
                androidx.compose.material3.DropdownMenuItem(text = { Text("连接") }, onClick = { longMenu = false; onReconnect() })
                androidx.compose.material3.DropdownMenuItem(text = { Text("移除本机历史") }, onClick = { longMenu = false; onAction() })
            }
        }
    }
}
