/*
 * Sends JSON requests over HttpURLConnection and turns each reply into an ApiResult. The public
 * verbs all funnel into request(), which attaches the stored bearer token and writes any body. It
 * then reads the success or error stream and checks the JSON envelope for an "ok" flag. When an
 * error marks the session invalid, invalidateCurrentSession() clears the shared AuthTokenStore
 * under its lock and fires the optional callback. The session-bound variants also abort before
 * connecting if the stored token no longer matches the one the caller expected.
 */
package com.belnefen.lightcontrol.network

import com.belnefen.lightcontrol.auth.AuthTokenStore
import java.io.BufferedReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * onSessionInvalid runs only when this client itself clears the token store after a
 * session-invalidating error.
 */
class BelnefenApiClient(
    private val tokenStore: AuthTokenStore,
    private val onSessionInvalid: (() -> Unit)? = null
) : ApiTransport {
    override fun get(endpoint: ApiEndpoint): ApiResult<String> =
        request("GET", endpoint, body = null, expectedToken = null)

    override fun post(endpoint: ApiEndpoint, jsonBody: String): ApiResult<String> =
        request("POST", endpoint, jsonBody, expectedToken = null)

    /**
     * The default body of "{}" means a bare patch() still sends a JSON object rather than an empty
     * request body.
     */
    fun patch(endpoint: ApiEndpoint, jsonBody: String = "{}"): ApiResult<String> =
        request("PATCH", endpoint, jsonBody, expectedToken = null)

    fun delete(endpoint: ApiEndpoint, jsonBody: String? = null): ApiResult<String> =
        request("DELETE", endpoint, jsonBody, expectedToken = null)

    /**
     * The ForSession variants pass the token the caller captured earlier, so request() can refuse
     * to send if the session has changed since then.
     */
    override fun postForSession(endpoint: ApiEndpoint, jsonBody: String, expectedToken: String): ApiResult<String> =
        request("POST", endpoint, jsonBody, expectedToken)

    override fun deleteForSession(endpoint: ApiEndpoint, expectedToken: String): ApiResult<String> =
        request("DELETE", endpoint, body = null, expectedToken = expectedToken)

    override fun getForSession(endpoint: ApiEndpoint, expectedToken: String): ApiResult<String> =
        request("GET", endpoint, body = null, expectedToken = expectedToken)

    override fun patchForSession(endpoint: ApiEndpoint, jsonBody: String, expectedToken: String): ApiResult<String> =
        request("PATCH", endpoint, jsonBody, expectedToken)

    override fun putForSession(endpoint: ApiEndpoint, jsonBody: String, expectedToken: String): ApiResult<String> =
        request("PUT", endpoint, jsonBody, expectedToken)

    override fun deleteBodyForSession(endpoint: ApiEndpoint, jsonBody: String, expectedToken: String): ApiResult<String> =
        request("DELETE", endpoint, jsonBody, expectedToken)

    private fun request(
        method: String,
        endpoint: ApiEndpoint,
        body: String?,
        expectedToken: String?
    ): ApiResult<String> {
        // The token is read once and reused for the header and for the later invalidation check,
        // so both refer to the same session.
        val requestToken = tokenStore.currentToken()
        // A session-bound call is dropped if the stored token changed in the meantime.
        if (expectedToken != null && requestToken != expectedToken) {
            return ApiResult.Failure(
                null,
                ApiError("session_superseded", "登录状态已变更")
            )
        }
        // Auth endpoints are sent without the bearer token and never invalidate the session.
        val isLoginRequest = endpoint.path in setOf(
            "/auth/login",
            "/auth/password/login",
            "/auth/send-code",
            "/auth/password/reset"
        )

        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(endpoint.url).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 12_000
                readTimeout = 20_000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                if (!isLoginRequest && requestToken != null) {
                    setRequestProperty("Authorization", "Bearer $requestToken")
                }
                // Output is enabled only for a non-null body on a non-GET method, so a body passed
                // with GET is silently dropped.
                if (body != null && method != "GET") {
                    doOutput = true
                }
            }

            if (body != null && method != "GET") {
                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                    writer.write(body)
                }
            }

            val code = connection.responseCode
            // For non-2xx codes errorStream can be null, and the reply text then becomes the empty
            // string.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText).orEmpty()

            if (code in 200..299) {
                // An HTTP 2xx reply can still carry a failure envelope such as {"ok":false,...},
                // and this is treated as a failure that may also invalidate the session.
                val envelopeFailure = parseEnvelopeFailure(text)
                if (envelopeFailure != null) {
                    invalidateCurrentSession(isLoginRequest, requestToken, envelopeFailure)
                    ApiResult.Failure(code, envelopeFailure)
                } else {
                    val payload = runCatching { JSONObject(text) }.getOrNull()
                    // opt("ok") must be the boolean true, so a body without "ok", a non-JSON body,
                    // or {"ok":"true"} is reported as invalid_response.
                    if (payload == null || payload.opt("ok") != true) {
                        ApiResult.Failure(code, ApiError("invalid_response", "服务器返回格式异常"))
                    } else {
                        ApiResult.Success(text)
                    }
                }
            } else {
                val error = parseEnvelopeFailure(text) ?: ApiError(
                    code = inferErrorCode(text),
                    message = text.ifBlank { "HTTP $code" }
                )
                // Any 401 on an authenticated, non-auth request is rewritten to invalid_session,
                // whatever code the body carried.
                val normalizedError = if (code == 401 && !isLoginRequest && requestToken != null) {
                    ApiError("invalid_session", "登录已失效，请重新登录")
                } else {
                    error
                }
                invalidateCurrentSession(isLoginRequest, requestToken, normalizedError)
                ApiResult.Failure(code, normalizedError)
            }
        } catch (exception: Exception) {
            // Malformed URLs, timeouts and I/O errors all end up here with a null status code, and
            // they never touch the session.
            ApiResult.Failure(null, ApiError("network_error", exception.message ?: "Network error"))
        } finally {
            connection?.disconnect()
        }
    }

    private fun invalidateCurrentSession(
        isLoginRequest: Boolean,
        requestToken: String?,
        error: ApiError
    ) {
        // The lock and the re-check ensure that a token stored by a newer login during this
        // request is not cleared by a stale failure.
        if (!isLoginRequest && requestToken != null && error.invalidatesSession) {
            synchronized(tokenStore) {
                if (tokenStore.currentToken() == requestToken) {
                    tokenStore.clear()
                    onSessionInvalid?.invoke()
                }
            }
        }
    }

    /**
     * Returns the first session-invalid code found as a case-insensitive substring anywhere in the
     * body, otherwise "http_error".
     */
    private fun inferErrorCode(body: String): String {
        return ApiError.SESSION_INVALID_ERROR_CODES.firstOrNull { code ->
            body.contains(code, ignoreCase = true)
        } ?: "http_error"
    }

    private fun parseEnvelopeFailure(body: String): ApiError? {
        val payload = runCatching { JSONObject(body) }.getOrNull() ?: return null
        // Only a JSON object that has an "ok" key which is not true counts as a failure envelope.
        if (!payload.has("ok") || payload.optBoolean("ok", false)) return null
        val error = payload.optJSONObject("error")
        // The code is taken from error.code, then the top-level code, then a session code inferred
        // from the body, and finally "business_error". For example, {"ok":false,"message":"x"}
        // yields business_error unless the body text contains a session-invalid code.
        val code = error?.optString("code").orEmpty().ifBlank {
            payload.optString("code").orEmpty().ifBlank {
                inferErrorCode(body).takeIf { it != "http_error" } ?: "business_error"
            }
        }
        // The message falls back from error.message to the top-level message, then to the whole
        // body, and last to the chosen code.
        val message = error?.optString("message").orEmpty().ifBlank {
            payload.optString("message").orEmpty().ifBlank { body.ifBlank { code } }
        }
        return ApiError(code, message)
    }
}
