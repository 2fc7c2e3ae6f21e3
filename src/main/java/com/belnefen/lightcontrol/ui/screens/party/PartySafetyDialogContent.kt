/*
 * Draws the full-screen block-and-report screen: a caller-supplied background, a top bar with
 * close and load buttons, and a scrolling list of a message, report actions, a tab switcher and
 * either the block section or the report section. All changing values live in MutableState holders
 * passed in by the caller, so the function only reads and writes them. The load button fills the
 * block list, the report list and their error texts, and the list redraws from whatever those
 * holders contain. The caller supplies the coroutine scope that runs loads, and isCurrent()
 * decides whether a real load may start.
 */
package com.belnefen.lightcontrol.ui.screens.party

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnefen.lightcontrol.data.party.PartyBlockedUser
import com.belnefen.lightcontrol.data.party.PartyOwnReport
import com.belnefen.lightcontrol.data.party.PartyRepository
import com.belnefen.lightcontrol.ink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Keeps no state of its own; every parameter that changes is a holder owned by the caller.
 */
@Composable
private fun PartySafetyDialogContent(
  background: @Composable BoxScope.() -> Unit,
  roomId: String?,
  enabled: Boolean,
  candidates: List<Pair<String, String>>,
  onClose: () -> Unit,
  scope: CoroutineScope,
  previewOnly: Boolean,
  repository: PartyRepository,
  isCurrent: () -> Boolean,
  userId: String,
  acting: MutableState<Boolean>,
  loading: MutableState<Boolean>,
  blocks: MutableState<List<PartyBlockedUser>>,
  blockError: MutableState<String>,
  reports: MutableState<List<PartyOwnReport>>,
  reportError: MutableState<String>,
  message: MutableState<String>,
  confirmReport: MutableState<Boolean>,
  tab: MutableIntState,
  confirm: MutableState<Triple<String, String, Boolean>>,
) {
  Box(
    modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
    contentAlignment = Alignment.TopStart,
  ) {
    // The background slot is drawn first inside the Box, so the column below is painted over it.
    background()
    // safeDrawingPadding keeps the bar and the list clear of system bars and display cutouts.
    Column(
      modifier = Modifier.fillMaxSize().safeDrawingPadding(),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      Box(
        modifier = Modifier
          .fillMaxWidth()
          .height(52.dp)
          .padding(horizontal = 10.dp),
        contentAlignment = Alignment.TopStart,
      ) {
        // Close is disabled while acting is true, so the screen cannot be dismissed in the middle
        // of a load.
        TextButton(onClick = onClose, modifier = Modifier.align(Alignment.CenterStart), enabled = !acting.value) { closeLabel() }
        Text("屏蔽与举报", modifier = Modifier.align(Alignment.Center), color = ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        // The click lambda is rebuilt only when one of these keys changes; the state holders are
        // captured by reference, so their values are read when the click runs.
        val onActionClick = remember(scope, previewOnly, repository, isCurrent, userId) {
          {
            scope.launch {
              if (previewOnly) {
                acting.value = true
                loading.value = true
                // The preview path pauses 150 ms so the loading row is visible, then fills fixed
                // sample entries, and never calls the repository or touches the error texts.
                delay(150)
                blocks.value = listOf(PartyBlockedUser("preview-block", "preview-user", "预览用户", "Preview User", "2026-06-24T13:45:00Z"))
                reports.value = listOf(PartyOwnReport("preview-report", "preview-room", "同名房间", "spam", "open", "2026-06-24T14:05:00Z"))
                acting.value = false
                loading.value = false
              } else {
                // A real load only runs when isCurrent() is true; otherwise the click does
                // nothing.
                if (isCurrent()) {
                  acting.value = true
                  loading.value = true
                  blockError.value = ""
                  reportError.value = ""
                  // The two loads run one after the other in the same coroutine, each in its own
                  // try. A failure in listBlocks still lets listOwnReports run, each error lands
                  // only in its own tab, and a failed load keeps the previous list because only
                  // the error is set.
                  try {
                    blocks.value = repository.listBlocks(userId)
                  } catch (error: RuntimeException) {
                    blockError.value = error.userFacingMessage()
                  }
                  try {
                    reports.value = repository.listOwnReports()
                  } catch (error: RuntimeException) {
                    reportError.value = error.userFacingMessage()
                  }
                  acting.value = false
                  loading.value = false
                }
              }
            }
            // Returning Unit makes the lambda fit onClick's () -> Unit type instead of returning
            // the launched Job.
            Unit
          }
        }
        // This button follows the caller's enabled flag rather than acting.
        TextButton(onClick = onActionClick, modifier = Modifier.align(Alignment.CenterEnd), enabled = enabled) { reportLabel() }
      }
      // Only the plain parameters are keys; the state holders are read inside the lambda each time
      // LazyColumn runs it.
      val content: LazyListScope.() -> Unit = remember(roomId, enabled, candidates) {
        {
          if (message.value.isNotBlank()) {
            item { MessageBanner(message) }
          }
          if (roomId != null) {
            item { ReportActions(enabled, confirmReport) }
          }
          item { TabSwitcher(tab) }
          // The loading row appears above the section content on either tab.
          if (loading.value) {
            item {
              Text("加载中…", modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center, color = ink.copy(alpha = 0.58f), fontSize = 14.sp)
            }
          }
          // Tab 0 shows the block section; any other value shows the report section.
          if (tab.intValue == 0) {
            if (blockError.value.isNotBlank()) {
              item { BlockError(blockError) }
            }
            if (candidates.isNotEmpty()) {
              item { BlockCandidates(candidates, enabled, confirm) }
            }
            item { BlockList(blocks, loading, blockError, enabled, confirm) }
            // Footer note: blocking hides rooms, private chats and danmaku in both directions and
            // can be undone at any time.
            item { Text("屏蔽后双方房间、私聊与弹幕将互相隐藏；你可随时解除。", color = ink.copy(alpha = 0.60f), fontSize = 12.sp) }
          } else {
            if (reportError.value.isNotBlank()) {
              item { ReportError(reportError) }
            }
            // The empty text appears only when there is nothing else to explain the empty list:
            // with loading true or an error set, it is hidden.
            if (reports.value.isEmpty() && !loading.value && reportError.value.isBlank()) {
              item { Text("暂无举报记录", modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center, color = ink.copy(alpha = 0.58f), fontSize = 14.sp) }
            }
            // The list is read once, so the item count, the keys and the items all index the same
            // list. A report with id "a" gets key "report:a", so ids must be distinct, because
            // LazyColumn rejects duplicate keys.
            val reportList = reports.value
            items(
              reportList.size,
              key = { index -> "report:" + reportList[index].id },
            ) { index ->
              ReportItem(reportList[index])
            }
          }
        }
      }
      // spacedBy puts 16 dp between every pair of items, including the banner and the tab
      // switcher.
      LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 18.dp, top = 8.dp, end = 18.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        content = content,
      )
    }
  }
}
