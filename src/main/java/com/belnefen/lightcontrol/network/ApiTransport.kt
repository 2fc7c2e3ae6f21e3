/*
 * Sends requests to an ApiEndpoint and hands back the response body text as an ApiResult.
 * Implementations must supply post and get. The session variants carry an expected token, and by
 * default they return a Failure with code unsupported_transport and a null status code. A
 * transport that does not override them therefore fails every session call, without sending
 * anything.
 */
package com.belnefen.lightcontrol.network

interface ApiTransport {
    /**
     * With no body given, jsonBody is an empty JSON object.
     */
    fun post(endpoint: ApiEndpoint, jsonBody: String = "{}"): ApiResult<String>

    fun get(endpoint: ApiEndpoint): ApiResult<String>

    fun postForSession(endpoint: ApiEndpoint, jsonBody: String, expectedToken: String): ApiResult<String> {
        return ApiResult.Failure(null, ApiError("unsupported_transport", "账号操作暂不可用"))
    }

    fun getForSession(endpoint: ApiEndpoint, expectedToken: String): ApiResult<String> {
        return ApiResult.Failure(null, ApiError("unsupported_transport", "账号操作暂不可用"))
    }

    fun putForSession(endpoint: ApiEndpoint, jsonBody: String, expectedToken: String): ApiResult<String> {
        return ApiResult.Failure(null, ApiError("unsupported_transport", "账号操作暂不可用"))
    }

    fun patchForSession(endpoint: ApiEndpoint, jsonBody: String, expectedToken: String): ApiResult<String> {
        return ApiResult.Failure(null, ApiError("unsupported_transport", "账号操作暂不可用"))
    }

    fun deleteForSession(endpoint: ApiEndpoint, expectedToken: String): ApiResult<String> {
        return ApiResult.Failure(null, ApiError("unsupported_transport", "账号操作暂不可用"))
    }

    fun deleteBodyForSession(endpoint: ApiEndpoint, jsonBody: String, expectedToken: String): ApiResult<String> {
        return ApiResult.Failure(null, ApiError("unsupported_transport", "账号操作暂不可用"))
    }
}
