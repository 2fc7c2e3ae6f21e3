/*
 * Builds the confirm button for a pending action triple as a composable lambda. A click clears the
 * pending confirm state, sets acting, and launches a coroutine in the given scope. That coroutine
 * runs the action on the IO dispatcher and drops the result if isCurrent no longer holds.
 * Otherwise it either shows the failure message or parses the response, passes the rooms left to
 * onLeftRooms, and reloads the block and report lists.
 */
package com.belnefen.lightcontrol.ui.screens.party

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.belnefen.lightcontrol.data.party.PartyBlockedUser
import com.belnefen.lightcontrol.data.party.PartyOwnReport
import com.belnefen.lightcontrol.data.party.PartyReceipts
import com.belnefen.lightcontrol.data.party.PartyRepository
import com.belnefen.lightcontrol.network.ApiResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

private fun partySafetyConfirmButton(
    scope: CoroutineScope,
    repository: PartyRepository,
    action: Triple<String, String, Boolean>,
    isCurrent: () -> Boolean,
    onLeftRooms: (Set<String>) -> Unit,
    previewOnly: Boolean,
    userId: String,
    confirm: MutableState<Triple<String, String, Boolean>?>,
    acting: MutableState<Boolean>,
    message: MutableState<String>,
    loading: MutableState<Boolean>,
    blocks: MutableState<List<PartyBlockedUser>>,
    blockError: MutableState<String>,
    reports: MutableState<List<PartyOwnReport>>,
    reportError: MutableState<String>,
): @Composable () -> Unit = {
    TextButton(
        onClick = {
            confirm.value = null
            acting.value = true
            scope.launch {
                // The repository call runs off the main thread. The state writes after it happen
                // back in the launching scope's context.
                val result = withContext(Dispatchers.IO) { action.blockOrUnblock(repository) }
                // Drop results that arrive after the dialog state has moved on.
                if (!isCurrent()) return@launch
                // acting is reset only after the staleness check, so a dropped result leaves it as
                // the click set it.
                acting.value = false
                when (result) {
                    is ApiResult.Failure -> message.value = result.error.message
                    is ApiResult.Success -> {
                        // The JSON body's data field, together with the triple's first and third
                        // values, yields the set of room ids. JSONObject.get throws when data is
                        // absent.
                        val leftRooms = PartyReceipts.blockedResult(
                            JSONObject(result.value).get("data"),
                            action.first,
                            action.third,
                        )
                        // The third flag picks the success message and is also passed to
                        // blockedResult above.
                        message.value = if (action.third) "已屏蔽用户" else "已取消屏蔽"
                        onLeftRooms(leftRooms)
                        // Unlike partyReportAction, a failure here skips both onLeftRooms and this
                        // reload.
                        reload(
                            previewOnly,
                            isCurrent,
                            userId,
                            acting,
                            loading,
                            repository,
                            blocks,
                            blockError,
                            reports,
                            reportError,
                        )
                    }
                }
            }
        },
        content = { Text("确认") },
    )
}
