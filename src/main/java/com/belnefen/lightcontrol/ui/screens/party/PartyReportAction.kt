/*
 * Submits a report for the given room on the IO dispatcher, then writes the outcome into shared
 * Compose state and refreshes the block and report lists through reload. Nothing is written when
 * isCurrent no longer holds, so a stale result leaves acting, the tab and the message untouched
 * and skips the reload.
 */
package com.belnefen.lightcontrol.ui.screens.party

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.belnefen.lightcontrol.data.party.PartyBlockedUser
import com.belnefen.lightcontrol.data.party.PartyOwnReport
import com.belnefen.lightcontrol.data.party.PartyRepository
import com.belnefen.lightcontrol.network.ApiError
import com.belnefen.lightcontrol.network.ApiResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun partyReportAction(
    isCurrent: () -> Boolean,
    repository: PartyRepository,
    roomId: String?,
    acting: MutableState<Boolean>,
    tab: MutableIntState,
    message: MutableState<String>,
    previewOnly: Boolean,
    userId: String,
    loading: MutableState<Boolean>,
    blocks: MutableState<List<PartyBlockedUser>>,
    blockError: MutableState<String>,
    reports: MutableState<List<PartyOwnReport>>,
    reportError: MutableState<String>,
) {
    val result = withContext(Dispatchers.IO) {
        // A null roomId never reaches the repository. It becomes a local Failure with code
        // no_room, so the when below shows its message like any server error.
        if (roomId == null) ApiResult.Failure(null, ApiError("no_room", "请先进入房间"))
        else repository.report(roomId)
    }
    // Drop results that arrive after the dialog state has moved on.
    if (!isCurrent()) return
    acting.value = false
    when (result) {
        is ApiResult.Failure -> message.value = result.error.message
        is ApiResult.Success -> {
            // Only success switches to tab index 1. A failure keeps the current tab and just shows
            // the error message.
            tab.intValue = 1
            message.value = "举报已提交"
        }
    }
    // Reload runs after both outcomes, so the lists are refreshed even when the report failed.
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
