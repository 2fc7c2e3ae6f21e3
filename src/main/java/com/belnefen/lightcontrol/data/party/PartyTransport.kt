package com.belnefen.lightcontrol.data.party

import com.belnefen.lightcontrol.network.ApiConfig
import com.belnefen.lightcontrol.network.ApiResult
import com.belnefen.lightcontrol.network.ApiTransport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

/** A room request waits at most 8 s for its reply. */
internal suspend fun <T> withPartyWsTimeout(block: suspend CoroutineScope.() -> T): T = withTimeout(8_000L, block)

/** Sends one finished journal part (JSON lines); a refused upload throws so the part stays. */
internal fun ApiTransport.uploadPartyHostJournal(token: String, lines: String) {
    val result = postForSession(ApiConfig.business("/party/host-journal"), JSONObject().put("lines", lines).toString(), token)
    check(result is ApiResult.Success) { (result as ApiResult.Failure).error.message }
}
