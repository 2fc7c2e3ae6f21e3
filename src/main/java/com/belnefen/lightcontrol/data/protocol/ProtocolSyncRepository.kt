/*
 * Wraps the protocol endpoints of ApiTransport. acquireAdvanced posts a passcode to a business
 * endpoint. sync, manifest, catalog and delta all go through catalogRequest, which sends a GET to
 * a protocol URL and turns a successful body flagged needLogin into a not_logged_in failure. sync
 * and delta send the versions the caller already has as one URL-encoded have query parameter.
 */
package com.belnefen.lightcontrol.data.protocol

import com.belnefen.lightcontrol.network.ApiConfig
import com.belnefen.lightcontrol.network.ApiError
import com.belnefen.lightcontrol.network.ApiResult
import com.belnefen.lightcontrol.network.ApiTransport
import java.net.URLEncoder
import kotlin.text.Charsets
import org.json.JSONObject

class ProtocolSyncRepository(private val apiClient: ApiTransport) {
    fun acquireAdvanced(passcode: String): ApiResult<String> =
        apiClient.post(
            ApiConfig.business("/advanced-protocols/acquire"),
            JSONObject().put("passcode", passcode).toString(),
        )

    fun sync(have: Map<String, String> = emptyMap()): ApiResult<String> {
        // Drops entries whose key or value is blank, then trims and joins the rest as key:value
        // pairs; {"a":" 2 ", "":"x"} becomes "a:2".
        val have = have
            .filterKeys { it.isNotBlank() }
            .filterValues { it.isNotBlank() }
            .entries
            .joinToString(",") { "${it.key.trim()}:${it.value.trim()}" }
        // When every entry was dropped, the have parameter is left off entirely.
        val endpoint = if (have.isBlank()) {
            "/protocol-sync"
        } else {
            "/protocol-sync?have=${URLEncoder.encode(have, Charsets.UTF_8.name())}"
        }
        return catalogRequest(endpoint)
    }

    fun manifest(): ApiResult<String> =
        catalogRequest("/protocol-catalog/manifest")

    fun catalog(path: String = "protocol-catalog"): ApiResult<String> =
        catalogRequest(path)

    fun delta(path: String = "protocol-catalog/delta", have: Map<String, String> = emptyMap()): ApiResult<String> {
        val have = have
            .filterKeys { it.isNotBlank() }
            .filterValues { it.isNotBlank() }
            .entries
            .joinToString(",") { "${it.key.trim()}:${it.value.trim()}" }
        // Adds & if the path already has a query string and ? otherwise; encoding turns the colons
        // and commas into %3A and %2C.
        val endpoint = if (have.isBlank()) {
            path
        } else {
            "$path${if (path.contains("?")) "&" else "?"}have=${URLEncoder.encode(have, Charsets.UTF_8.name())}"
        }
        return catalogRequest(endpoint)
    }

    private fun catalogRequest(path: String): ApiResult<String> {
        val result = apiClient.get(ApiConfig.protocol(path))
        if (result is ApiResult.Success) {
            val json = runCatching { JSONObject(result.value) }
                .getOrNull()
            val data = json?.optJSONObject("data")
            // needLogin counts at the top level or inside data; a body that fails to parse gives
            // null json and the result passes through unchanged.
            if (json?.optBoolean("needLogin", false) == true || data?.optBoolean("needLogin", false) == true) {
                // Status 200 is kept because the HTTP call itself succeeded; only the body asked
                // for login.
                return ApiResult.Failure(200, ApiError("not_logged_in", "请登录后同步完整协议"))
            }
        }
        return result
    }
}
