/*
 * Shows a full-screen safety dialog with two tabs: one to block and unblock users, and one to
 * report the current room and list the user's own reports. reload fetches the block list and the
 * user's reports together on the IO dispatcher and parses each response's "data" through
 * PartyReceipts. Each tab keeps its own error text. Block and unblock go through pendingAction and
 * a confirmation AlertDialog, and reporting goes through confirmReport and a second AlertDialog.
 * While a request runs, acting disables the controls and dismissal. Afterwards the action posts a
 * message and calls reload. previewOnly turns off loading and actions and shows a static empty
 * state instead of either tab.
 */
package com.belnefen.lightcontrol.ui.screens.party

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.belnefen.lightcontrol.MineIcon
import com.belnefen.lightcontrol.MineLineIcon
import com.belnefen.lightcontrol.data.party.PartyBlockedUser
import com.belnefen.lightcontrol.data.party.PartyOwnReport
import com.belnefen.lightcontrol.data.party.PartyReceipts
import com.belnefen.lightcontrol.data.party.PartyRepository
import com.belnefen.lightcontrol.ink
import com.belnefen.lightcontrol.network.ApiResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Safety center: block list management and the user's own reports. */
@Composable
internal fun PartySafetyDialog(
    repository: PartyRepository,
    userId: String,
    members: List<Pair<String, String>>,
    roomId: String?,
    isCurrent: () -> Boolean,
    onLeftRooms: (Set<String>) -> Unit,
    onClose: () -> Unit,
    previewOnly: Boolean = false,
    initialTab: Int = 0,
    background: @Composable BoxScope.() -> Unit = { ProductBackground() },
) {
    // Tab index: 0 shows the block content and any other value shows the report content. remember
    // has no keys here, so initialTab only seeds the value on first composition; later changes to
    // the argument are ignored.
    var tab by remember { mutableIntStateOf(initialTab) }
    val scope = rememberCoroutineScope()
    // The blocked users feed both the blocked-list card and the filter that removes
    // already-blocked people from memberRows.
    var blocks by remember { mutableStateOf<List<PartyBlockedUser>>(emptyList()) }
    var ownReports by remember { mutableStateOf<List<PartyOwnReport>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }
    // acting is true while a block, unblock or report request is running. It makes reload and
    // update return early and makes dialogClose ignore dismiss requests.
    var acting by remember { mutableStateOf(false) }
    // An empty string means no error. The blank checks below use it to decide whether to show the
    // error card and the empty states.
    var blockError by remember { mutableStateOf("") }
    var reportError by remember { mutableStateOf("") }
    // message holds the outcome text of the last action and shows under the tab content on either
    // tab. update clears it when a new confirmation opens.
    var message by remember { mutableStateOf("") }
    // pendingAction holds the target id, the display label, and true for block or false for
    // unblock. Any non-null value shows the confirmation dialog below.
    var pendingAction by remember { mutableStateOf<Triple<String, String, Boolean>?>(null) }
    var confirmReport by remember { mutableStateOf(false) }
    // reload is a local suspend function that reads and writes the state above. It returns before
    // setting loading when acting or previewOnly is true, which is why both action handlers clear
    // acting before calling it.
    suspend fun reload() {
        if (acting || previewOnly) return
        loading = true
        // Both requests run one after the other inside a single IO block and come back as a pair,
        // so state changes only after both have finished.
        val results = withContext(Dispatchers.IO) {
            repository.blocks() to repository.reports()
        }
        // When isCurrent reports false, the function skips every state update that follows.
        if (!isCurrent()) return
        when (val result = results.first) {
            is ApiResult.Success -> {
                // PartyReceipts.blocks receives the raw "data" value plus userId. A successful
                // load also clears any error left from an earlier attempt.
                blocks = PartyReceipts.blocks(JSONObject(result.value).get("data"), userId)
                blockError = ""
            }
            is ApiResult.Failure -> blockError = result.error.message
        }
        // The report result is handled separately from the block result, so one tab can show fresh
        // data while the other shows its error.
        when (val result = results.second) {
            is ApiResult.Success -> {
                ownReports = PartyReceipts.reports(JSONObject(result.value).get("data"))
                reportError = ""
            }
            is ApiResult.Failure -> reportError = result.error.message
        }
        // loading is cleared only after both results have been applied, so the spinner covers the
        // whole refresh.
        loading = false
    }
    // Keyed on userId: the first composition runs reload, and a change of userId cancels the
    // running load and starts a new one.
    LaunchedEffect(userId) { reload() }

    // update only opens the confirmation dialog; the network call happens in its confirm button.
    // Blank targets, preview mode and calls made while a request is running are ignored.
    fun update(target: String, label: String, block: Boolean) {
        if (previewOnly) return
        if (target.isBlank() || acting) return
        message = ""
        pendingAction = Triple(target, label, block)
    }

    // active enables the close button, the per-user action buttons and the report button. It is
    // false during any load or request, and in preview mode.
    val active = !acting && !loading && !previewOnly
    // Example: members [("u1","A"), ("me","Me"), ("u2","B"), ("u1","A2")], with userId "me" and u2
    // already blocked. The filter leaves both u1 entries, and distinctBy keeps the first, so only
    // ("u1","A") is shown.
    val memberRows = members
        .filter { it.first != userId && it.first.isNotBlank() && blocks.none { blocked -> blocked.id == it.first } }
        .distinctBy { it.first }
    // Back presses and outside taps are ignored while acting. The lambda reads acting through its
    // state delegate when it is called, so it only needs re-creating when onClose changes.
    val dialogClose = remember(onClose) { { if (!acting) onClose() } }
    // Turning off the platform default width and system-window fitting lets the dialog draw edge
    // to edge. The inner Column then pads itself clear of the status and navigation bars.
    Dialog(
        onDismissRequest = dialogClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background.copy(alpha = 0.985f),
        ) {
            Box(Modifier.fillMaxSize()) {
                // The background slot is drawn first inside the Box so it sits behind the content
                // column; it defaults to ProductBackground.
                background()
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .statusBarsPadding()
                        .navigationBarsPadding()
                        .padding(horizontal = 28.dp, vertical = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("安全中心", color = ink, fontSize = 30.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.height(4.dp))
                            Text("屏蔽名单与举报记录将随账号保存", color = inkSecondary, fontSize = 15.sp)
                        }
                        // The close button calls onClose directly but is enabled only while
                        // active. So, unlike dismissal, it is also unavailable while a reload is
                        // running.
                        TextButton(onClose, enabled = active) {
                            MineLineIcon(MineIcon.Close, Modifier.size(24.dp), MaterialTheme.colorScheme.primary)
                        }
                    }
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(24.dp),
                        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.72f),
                    ) {
                        Row(Modifier.padding(6.dp)) {
                            // Each tab's index comes from its position in this list, so the first
                            // label selects tab 0 (blocking) and the second selects tab 1
                            // (reports).
                            listOf("屏蔽", "举报").forEachIndexed { index, label ->
                                val selected = tab == index
                                PressableScale(
                                    pressedScale = 1f,
                                    pressedAlpha = 0.9f,
                                    modifier = Modifier
                                        .weight(1f)
                                        .padding(4.dp),
                                    onClick = { tab = index },
                                ) {
                                    Box(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .height(44.dp)
                                            .clip(RoundedCornerShape(18.dp))
                                            .background(
                                                if (selected) {
                                                    Brush.linearGradient(listOf(Color(0xFFC5E2F8), Color(0xFF82D3F4)))
                                                } else {
                                                    Brush.linearGradient(listOf(Color.Transparent, Color.Transparent))
                                                },
                                            ),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        Text(
                                            label,
                                            color = if (selected) ink else inkSecondary,
                                            fontSize = 16.sp,
                                            fontWeight = FontWeight.SemiBold,
                                        )
                                    }
                                }
                            }
                        }
                    }
                    // The weight takes the height left under the header and tab bar, so only this
                    // region scrolls while the title and tabs stay fixed.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        // Preview mode ignores tab and shows the same static explanation for both
                        // tabs.
                        if (previewOnly) {
                            SafetyEmpty(
                                MineIcon.Shield,
                                "屏蔽当前用户",
                                "队长、陌生用户与当前页面所有参与者都可在此屏蔽；不会自动移出当前房间。",
                            )
                        } else if (tab == 0) {
                            // The error card goes above the normal content, which still renders
                            // using whatever blocks were last loaded.
                            if (blockError.isNotBlank()) {
                                SafetyCard { Text(blockError, color = RoseDeep, fontSize = 16.sp, lineHeight = 22.sp) }
                            }
                            SafetyCard {
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                ) {
                                    MineLineIcon(MineIcon.Shield, Modifier.size(24.dp), MaterialTheme.colorScheme.primary)
                                    Text(
                                        "屏蔽后，双方将无法在 Party 中互相发现或进入同一房间，必要时会退出当前房间。",
                                        color = inkSecondary,
                                        fontSize = 17.sp,
                                        lineHeight = 24.sp,
                                    )
                                }
                            }
                            SafetyCard {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text("当前房间成员", modifier = Modifier.weight(1f), color = ink, fontSize = 21.sp, fontWeight = FontWeight.Bold)
                                    if (loading) {
                                        CircularProgressIndicator(
                                            modifier = Modifier.size(24.dp),
                                            strokeWidth = 2.dp,
                                            color = MaterialTheme.colorScheme.primary,
                                        )
                                    }
                                }
                                // Unlike memberRows, this list is not filtered or deduplicated. It
                                // puts the blocked names first, then every member's display name,
                                // including the current user's. For example, blocked [B] and
                                // members [A, B] give three lines: B, A, B.
                                val rows = remember(blocks, members, userId) {
                                    blocks.map { it.name } + members.map { it.second }
                                }
                                if (rows.isEmpty()) {
                                    Text(
                                        "离开房间或被踢出后，可在最近成员名单中屏蔽对方。",
                                        color = inkSecondary,
                                        fontSize = 16.sp,
                                        lineHeight = 22.sp,
                                    )
                                } else {
                                    rows.forEach { name ->
                                        Text("・ $name", color = ink, fontSize = 17.sp, lineHeight = 22.sp)
                                    }
                                }
                            }
                            // There are three outcomes. A non-empty list shows the blocked users.
                            // If the list is empty, the empty state appears only when nothing is
                            // loading and there is no error, so neither shows during a load or
                            // after a failure.
                            if (blocks.isNotEmpty()) {
                                SafetyCard {
                                    Text("已屏蔽名单", color = ink, fontSize = 21.sp, fontWeight = FontWeight.Bold)
                                    blocks.forEach { user ->
                                        SafetyUserRow(user.name, "取消", active) {
                                            // false turns the confirmed action into an unblock
                                            // request for the blocked user's id.
                                            update(user.id, user.name, false)
                                        }
                                    }
                                }
                            } else if (!loading && blockError.isBlank()) {
                                SafetyEmpty(
                                    MineIcon.Shield,
                                    "暂无屏蔽记录",
                                    "离开房间或被踢出后，可在最近成员名单中屏蔽对方。",
                                )
                            }
                            // The card is hidden when every member has been filtered out as self,
                            // blank or already blocked.
                            if (memberRows.isNotEmpty()) {
                                SafetyCard {
                                    Text("最近成员", color = ink, fontSize = 21.sp, fontWeight = FontWeight.Bold)
                                    memberRows.forEach { user ->
                                        SafetyUserRow(user.second, "屏蔽", active) {
                                            update(user.first, user.second, true)
                                        }
                                    }
                                }
                            }
                        } else {
                            if (reportError.isNotBlank()) {
                                SafetyCard { Text(reportError, color = RoseDeep, fontSize = 16.sp, lineHeight = 22.sp) }
                            }
                            SafetyCard {
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                ) {
                                    MineLineIcon(MineIcon.Flag, Modifier.size(24.dp), RoseDeep)
                                    Text("新的举报", color = ink, fontSize = 21.sp, fontWeight = FontWeight.Bold)
                                }
                                Text(
                                    "管理员会结合房间记录处理；误删内容、管理员与你本人不会被匿名选项，正在处理中的重复举报也不能再次提交。",
                                    color = inkSecondary,
                                    fontSize = 16.sp,
                                    lineHeight = 22.sp,
                                )
                                // The button only opens the report confirmation. Its label
                                // switches to the waiting text whenever the dialog is not active.
                                Button(
                                    onClick = { confirmReport = true },
                                    enabled = active,
                                    modifier = Modifier.fillMaxWidth(),
                                    shape = RoundedCornerShape(18.dp),
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = Color.White.copy(alpha = 0.86f),
                                        contentColor = RoseDeep,
                                        disabledContainerColor = Color.White.copy(alpha = 0.6f),
                                    ),
                                ) { Text(if (active) "举报当前派对" else "请稍候", fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
                            }
                            SafetyCard {
                                Text("我的举报", color = ink, fontSize = 21.sp, fontWeight = FontWeight.Bold)
                                // The empty text needs no reports, no running load and no error.
                                // Otherwise the first 20 reports at most are listed, and nothing
                                // is listed when the list is empty.
                                if (ownReports.isEmpty() && !loading && reportError.isBlank()) {
                                    Text("暂时还没有提交过举报。", color = inkSecondary, fontSize = 17.sp, lineHeight = 22.sp)
                                } else ownReports.take(20).forEach { report ->
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Column(Modifier.weight(1f)) {
                                            // The title falls back to the target type when the
                                            // report has no target name.
                                            Text(
                                                report.targetName.ifBlank { report.targetType },
                                                color = ink,
                                                fontSize = 17.sp,
                                                fontWeight = FontWeight.SemiBold,
                                                maxLines = 1,
                                                overflow = TextOverflow.Ellipsis,
                                            )
                                            // Keeps at most the first 16 characters of createdAt;
                                            // shorter strings are shown whole.
                                            Text(report.createdAt.take(16), color = inkSecondary, fontSize = 15.sp)
                                        }
                                        // The status text gets a suffix for duplicate reports and
                                        // is tinted RoseDeep while the report is open, and the
                                        // primary colour otherwise.
                                        Text(
                                            report.details + if (report.duplicate) "（重复）" else "",
                                            color = if (report.open) RoseDeep else MaterialTheme.colorScheme.primary,
                                            fontSize = 16.sp,
                                            fontWeight = FontWeight.SemiBold,
                                        )
                                    }
                                }
                            }
                        }
                        // The outcome message is shown on whichever tab is selected, below that
                        // tab's content.
                        if (message.isNotBlank()) {
                            Surface(
                                shape = RoundedCornerShape(18.dp),
                                color = Color.White.copy(alpha = 0.86f),
                            ) {
                                Text(
                                    message,
                                    modifier = Modifier.padding(14.dp),
                                    color = ink,
                                    fontSize = 16.sp,
                                    lineHeight = 22.sp,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
    // The confirmation dialog is composed after the full-screen Dialog, as its own window.
    // Destructuring gives the action handler the target id, the label and the direction.
    pendingAction?.let { (target, label, block) ->
        AlertDialog(
            onDismissRequest = remember { { pendingAction = null } },
            confirmButton = {
                PressableScale(
                    modifier = Modifier
                        .padding(end = 6.dp, bottom = 3.dp)
                        .heightIn(min = 48.dp),
                    pressedScale = 1f,
                    pressedAlpha = 0.9f,
                    onClick = {
                        pendingAction = null
                        acting = true
                        scope.launch {
                            // One request per confirmation; the block flag picks block or unblock
                            // for the same target id.
                            val result = withContext(Dispatchers.IO) {
                                if (block) repository.block(target) else repository.unblock(target)
                            }
                            // When the screen is no longer current, the coroutine ends here
                            // without touching message or acting.
                            if (!isCurrent()) return@launch
                            when (result) {
                                is ApiResult.Success -> {
                                    // For a block, the message depends on data.clearedRoomIds. Any
                                    // exception thrown inside runCatching, whether from parsing or
                                    // from onLeftRooms, falls back to the short message.
                                    message = if (block) {
                                        runCatching {
                                            val data = JSONObject(result.value).optJSONObject("data")
                                            val cleared = data.readStrings("clearedRoomIds").toSet()
                                            // onLeftRooms is called only with a non-empty set of
                                            // room ids the server reports as cleared. The same
                                            // check then chooses the longer message that says the
                                            // user left the room.
                                            if (cleared.isNotEmpty()) onLeftRooms(cleared)
                                            if (cleared.isNotEmpty()) {
                                                "已屏蔽 $label，并离开了当前房间。"
                                            } else {
                                                "已屏蔽 $label，不再接收该用户在 Party 大厅出现的房间。"
                                            }
                                        }.getOrDefault("已屏蔽 $label。")
                                    } else "已取消屏蔽 $label。"
                                    // acting has to be false before reload, because reload returns
                                    // immediately while acting is true and the lists would not
                                    // refresh.
                                    acting = false
                                    reload()
                                }
                                is ApiResult.Failure -> message = result.error.message
                            }
                            // This reset is what re-enables the controls after a failure. After a
                            // success it runs again once reload has finished.
                            acting = false
                        }
                    },
                ) {
                    Box(
                        modifier = Modifier
                            .height(46.dp)
                            .widthIn(min = 82.dp)
                            .background(
                                Brush.linearGradient(listOf(Color(0xFFC5E2F8), Color(0xFF82D3F4))),
                                RoundedCornerShape(18.dp),
                            )
                            .padding(horizontal = 22.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "确认",
                            color = ink,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            },
            dismissButton = {
                TextButton(onClick = remember { { pendingAction = null } }) {
                    Text("取消", color = MaterialTheme.colorScheme.primary, fontSize = 16.sp)
                }
            },
            title = { Text(if (block) "屏蔽 $label？" else "取消屏蔽 $label？") },
            text = { Text(if (block) "双方将无法在 Party 中互相发现或进入同一房间，必要时会退出当前房间。" else "取消后不会自动重新加入已退出的房间；对方设置的屏蔽仍会生效。") },
        )
    }
    // The report confirmation is shown while confirmReport is true. Its submit handler follows the
    // same acting, isCurrent and reload sequence as the block confirmation.
    if (confirmReport) {
        AlertDialog(
            onDismissRequest = remember { { confirmReport = false } },
            confirmButton = {
                TextButton(
                    onClick = remember(scope, repository, roomId, isCurrent, previewOnly, userId) {
                        {
                            // The dialog closes before the request starts, so a second tap cannot
                            // submit the same report twice.
                            confirmReport = false
                            acting = true
                            scope.launch {
                                // A null roomId is sent as an empty string, and the reason is
                                // always "inappropriate".
                                val result = withContext(Dispatchers.IO) { repository.report(roomId.orEmpty(), "inappropriate") }
                                if (!isCurrent()) return@launch
                                when (result) {
                                    is ApiResult.Success -> {
                                        // The duplicate flag is read from data.duplicate. A
                                        // missing object, a missing field or a parse failure all
                                        // count as not a duplicate.
                                        val duplicate = runCatching {
                                            JSONObject(result.value).optJSONObject("data")?.optBoolean("duplicate") == true
                                        }.getOrDefault(false)
                                        // Switching to tab 1 makes the refreshed report list
                                        // visible even when the report was started from another
                                        // tab.
                                        tab = 1
                                        message = if (duplicate) "已存在一条待处理举报。" else "举报已提交。"
                                        acting = false
                                        reload()
                                    }
                                    is ApiResult.Failure -> message = result.error.message
                                }
                                // Clears acting after a failure; after a success it repeats the
                                // earlier reset once reload has returned.
                                acting = false
                            }
                        }
                    },
                ) {
                    Box(
                        modifier = Modifier
                            .height(46.dp)
                            .widthIn(min = 82.dp)
                            .background(
                                Brush.linearGradient(listOf(Color(0xFFC5E2F8), Color(0xFF82D3F4))),
                                RoundedCornerShape(18.dp),
                            )
                            .padding(horizontal = 22.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "提交",
                            color = ink,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            },
            dismissButton = {
                TextButton(onClick = remember { { confirmReport = false } }) {
                    Text("取消", color = MaterialTheme.colorScheme.primary, fontSize = 16.sp)
                }
            },
            title = { Text("提交当前派对举报？") },
            text = { Text("管理员会结合房间记录处理；误删内容、管理员与你本人不会被匿名选项，正在处理中的重复举报也不能再次提交。") },
        )
    }
}

/**
 * A translucent, flat, full-width card that stacks its content with 18dp padding and 12dp spacing;
 * all sections on both tabs use it.
 */
@Composable
private fun SafetyCard(content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(28.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.7f)),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    ) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) { content() }
    }
}

/**
 * One row with a user icon, the name and an action button. A blank name is replaced with a fixed
 * placeholder, and enabled controls only the button, not the row.
 */
@Composable
private fun SafetyUserRow(
    name: String,
    action: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        MineLineIcon(MineIcon.User, Modifier.size(26.dp), MaterialTheme.colorScheme.primary)
        Text(
            name.ifBlank { "夭光用户" },
            modifier = Modifier.weight(1f),
            color = ink,
            fontSize = 17.sp,
        )
        TextButton(onClick = onClick, enabled = enabled) {
            Text(action, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * A centred empty state: the icon inside a tinted 96dp circle, then a bold title and a dimmer
 * detail line.
 */
@Composable
private fun SafetyEmpty(icon: MineIcon, title: String, detail: String) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(
            Modifier
                .size(96.dp)
                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.1f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            MineLineIcon(icon, Modifier.size(38.dp), MaterialTheme.colorScheme.primary)
        }
        Text(title, color = ink, fontSize = 20.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Text(detail, color = ink.copy(alpha = 0.58f), fontSize = 15.sp, textAlign = TextAlign.Center, lineHeight = 21.sp)
    }
}
