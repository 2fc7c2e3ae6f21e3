/*
 * Sends a check-in for an account session on the IO dispatcher and writes the result into Compose
 * state and the growth store. A session check before and after the request drops stale results
 * without calling onDone. Success updates the points, account and check-in text, while failure
 * updates only the check-in text.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState
import com.belnefen.lightcontrol.auth.AccountSessionAction
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.data.account.AccountRepository
import com.belnefen.lightcontrol.data.account.GrowthStore
import com.belnefen.lightcontrol.network.ApiResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

 suspend fun performRealCheckIn(
    authRepository: DefaultAuthRepository,
    action: AccountSessionAction,
    growthStore: GrowthStore,
    onDone: (Boolean, String) -> Unit,
    accountRepository: AccountRepository,
    pointsRemoteStatusState: MutableState<PointsRemoteStatus>,
    accountApiStatusState: MutableState<String>,
    checkinStatusState: MutableState<String>
) {
    if (!authRepository.isSameAccountSession(action)) {
        return
    }
    val result = withContext(Dispatchers.IO) {
        accountRepository.checkIn(action.token)
    }
    // The session may have changed while the request was running.
    if (!authRepository.isSameAccountSession(action)) {
        return
    }
    when (result) {
        is ApiResult.Success -> {
            // org.json throws if data or data.points is missing; the points object is rewrapped as
            // {ok: true, data: points} so parseRemotePointsStatus receives that shape.
            val pointsPayload = JSONObject(result.value)
                .getJSONObject("data")
                .getJSONObject("points")
            val payload = JSONObject()
                .put("ok", true)
                .put("data", pointsPayload)
                .toString()
            val status = parseRemotePointsStatus(payload)
            growthStore.accept(action.session.userId.orEmpty(), pointsPayload)
            pointsRemoteStatusState.value = status
            // A missing total is shown as 0.
            accountApiStatusState.value = "账号 ${status.totalPoints ?: 0}"
            checkinStatusState.value = status.statusText.ifBlank { "今日签到已确认" }
            onDone(true, "签到成功，已由账号服务确认")
        }
        is ApiResult.Failure -> {
            checkinStatusState.value = "签到失败：${apiErrorText(result.error)}"
            // Passes the text just stored, so the UI and the callback show the same message.
            onDone(false, checkinStatusState.value)
        }
    }
}
