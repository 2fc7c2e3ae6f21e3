/*
 * Turns an ApiResult.Failure into a Chinese message for the user. The when branches are tried in
 * order, so session and account codes win over a 403 status, and any unmatched failure gets the
 * generic message.
 */
package com.belnefen.lightcontrol.data.protocol

import com.belnefen.lightcontrol.network.ApiResult

object ProtocolUpdateErrors {
    fun message(result: ApiResult.Failure): String =
        when {
            result.error.code in setOf("not_logged_in", "invalid_session", "session_expired") ->
                "登录状态已失效或尚未登录，请登录后同步协议"
            result.error.code in setOf("account_banned", "account_deleted") ->
                "当前账号无法同步协议，请检查账号状态"
            result.statusCode == 403 -> "当前账号无权访问此协议目录"
            // A network_error whose message contains "tim", in any case, is reported as a timeout.
            result.error.code == "network_error" && result.error.message.contains("tim", ignoreCase = true) ->
                "协议请求超时，请稍后重试"
            result.error.code == "network_error" -> "无法连接协议服务，请检查网络后重试"
            result.error.code == "invalid_response" -> "协议服务返回格式异常，请稍后重试"
            else -> {
                // The HTTP suffix appears only when statusCode is non-null; 500 gives "（HTTP
                // 500）".
                val status = result.statusCode?.let { "（HTTP $it）" }.orEmpty()
                "协议服务返回异常$status，请稍后重试"
            }
        }
}
