package com.belnefen.lightcontrol.ui.screens.party

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnefen.lightcontrol.data.party.PartyBlockedUser
import com.belnefen.lightcontrol.data.party.PartyOwnReport
import com.belnefen.lightcontrol.data.party.PartyReceipts
import com.belnefen.lightcontrol.data.party.PartyRepository
import com.belnefen.lightcontrol.ink
import com.belnefen.lightcontrol.network.ApiResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The pieces of the block-and-report sheet (PartySafetyDialogContent and its actions). */

@Composable
internal fun closeLabel() = Text("关闭")

@Composable
internal fun reportLabel() = Text("刷新")

/** The last action's message. */
@Composable
internal fun MessageBanner(message: MutableState<String>) {
    Surface(shape = RoundedCornerShape(18.dp), color = Color.White.copy(alpha = 0.86f)) {
        Text(message.value, Modifier.padding(14.dp), color = ink, fontSize = 15.sp)
    }
}

/** Reports the current room after a confirmation. */
@Composable
internal fun ReportActions(enabled: Boolean, confirmReport: MutableState<Boolean>) {
    TextButton({ confirmReport.value = true }, Modifier.fillMaxWidth(), enabled = enabled) {
        Text("举报当前派对", color = RoseDeep, fontWeight = FontWeight.SemiBold)
    }
}

/** Tab 0 is the block list, tab 1 the reports. */
@Composable
internal fun TabSwitcher(tab: MutableIntState) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
        listOf("屏蔽", "举报").forEachIndexed { index, label ->
            TextButton({ tab.intValue = index }) {
                Text(label, color = if (tab.intValue == index) ink else ink.copy(alpha = 0.5f), fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

@Composable
internal fun BlockError(blockError: MutableState<String>) = Text(blockError.value, color = RoseDeep, fontSize = 14.sp)

@Composable
internal fun ReportError(reportError: MutableState<String>) = Text(reportError.value, color = RoseDeep, fontSize = 14.sp)

@Composable
private fun SafetyRow(name: String, action: String, enabled: Boolean, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(name.ifBlank { "夭光用户" }, Modifier.weight(1f), color = ink, fontSize = 16.sp)
        TextButton(onClick, enabled = enabled) { Text(action) }
    }
}

/** The room's members that can be blocked; a tap stages the block for confirmation. */
@Composable
internal fun BlockCandidates(
    candidates: List<Pair<String, String>>,
    enabled: Boolean,
    confirm: MutableState<Triple<String, String, Boolean>>,
) {
    Column {
        Text("当前房间成员", color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        candidates.forEach { (id, name) -> SafetyRow(name, "屏蔽", enabled) { confirm.value = Triple(id, name, true) } }
    }
}

/** The blocked users; a tap stages the unblock for confirmation. */
@Composable
internal fun BlockList(
    blocks: MutableState<List<PartyBlockedUser>>,
    loading: MutableState<Boolean>,
    blockError: MutableState<String>,
    enabled: Boolean,
    confirm: MutableState<Triple<String, String, Boolean>>,
) {
    Column {
        Text("已屏蔽名单", color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        if (blocks.value.isEmpty() && !loading.value && blockError.value.isBlank()) {
            Text("暂无屏蔽记录", color = ink.copy(alpha = 0.58f), fontSize = 14.sp)
        }
        blocks.value.forEach { user -> SafetyRow(user.name, "取消屏蔽", enabled) { confirm.value = Triple(user.id, user.name, false) } }
    }
}

@Composable
internal fun ReportItem(report: PartyOwnReport) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(report.title, color = ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text(report.date.take(16), color = ink.copy(alpha = 0.58f), fontSize = 13.sp)
        }
        Text(report.statusTitle, color = if (report.open) RoseDeep else ink, fontSize = 14.sp)
    }
}

internal fun RuntimeException.userFacingMessage(): String = message?.takeIf(String::isNotBlank) ?: "网络异常，请稍后重试"

/** Blocks (third true) or unblocks the staged user (first). */
internal fun Triple<String, String, Boolean>.blockOrUnblock(repository: PartyRepository): ApiResult<String> =
    if (third) repository.block(first) else repository.unblock(first)

/**
 * Loads the block list and the user's reports again, each with its own error; skipped while an
 * action runs and in preview, and dropped once the sheet is no longer current.
 */
internal suspend fun reload(
    previewOnly: Boolean,
    isCurrent: () -> Boolean,
    userId: String,
    acting: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    repository: PartyRepository,
    blocks: MutableState<List<PartyBlockedUser>>,
    blockError: MutableState<String>,
    reports: MutableState<List<PartyOwnReport>>,
    reportError: MutableState<String>,
) {
    if (acting.value || previewOnly) return
    loading.value = true
    val results = withContext(Dispatchers.IO) { repository.blocks() to repository.reports() }
    if (!isCurrent()) return
    when (val result = results.first) {
        is ApiResult.Success -> {
            blocks.value = PartyReceipts.blocks(JSONObject(result.value).get("data"), userId)
            blockError.value = ""
        }
        is ApiResult.Failure -> blockError.value = result.error.message
    }
    when (val result = results.second) {
        is ApiResult.Success -> {
            reports.value = PartyReceipts.reports(JSONObject(result.value).get("data"))
            reportError.value = ""
        }
        is ApiResult.Failure -> reportError.value = result.error.message
    }
    loading.value = false
}
