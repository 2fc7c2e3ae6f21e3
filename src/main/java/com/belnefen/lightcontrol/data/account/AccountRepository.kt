/*
 * Wraps an ApiTransport with session-bound calls to business endpoints for profile, membership,
 * points, devices, notifications, addresses and orders, each passing the caller's expectedToken to
 * a getForSession, postForSession, patchForSession or deleteForSession call. Plain reads return
 * the transport result directly. Many calls route the result through AccountReceipts.checked with
 * a validator that reads the response JSONObject and uses require to check it against receipt
 * rules or the values just sent. Address mutations first run addressActionFailure, so a blank
 * token or unusable id fails locally before any request. Every id placed in a path goes through
 * urlPathSegment.
 */
package com.belnefen.lightcontrol.data.account

import com.belnefen.lightcontrol.network.ApiConfig
import com.belnefen.lightcontrol.network.ApiError
import com.belnefen.lightcontrol.network.ApiResult
import com.belnefen.lightcontrol.network.ApiTransport
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Holds no state besides the transport, so methods can be called in any order and concurrently as
 * far as the transport allows.
 */
class AccountRepository(
    private val apiClient: ApiTransport
) {
    fun summary(expectedToken: String): ApiResult<String> =
        apiClient.getForSession(ApiConfig.business("/me/summary"), expectedToken)

    fun profile(expectedToken: String): ApiResult<String> =
        apiClient.getForSession(ApiConfig.business("/me/profile"), expectedToken)

    /**
     * The username is sent under both the "username" and "nickname" keys; nothing is validated
     * locally and the response is returned unchecked.
     */
    fun updateProfile(
        username: String,
        signature: String,
        avatar: String,
        nameplateColor: String,
        customNameplateColorHex: String,
        expectedToken: String
    ): ApiResult<String> = apiClient.patchForSession(
        ApiConfig.business("/me/profile"),
        JSONObject()
            .put("username", username).put("nickname", username).put("signature", signature)
            .put("avatar", avatar).put("nameplateColor", nameplateColor)
            .put("customNameplateColorHex", customNameplateColorHex)
            .toString(),
        expectedToken
    )

    fun member(expectedToken: String): ApiResult<String> = AccountReceipts.checked(
        apiClient.getForSession(ApiConfig.business("/me/member"), expectedToken),
        AccountReceipts::member
    )

    fun points(expectedToken: String): ApiResult<String> = AccountReceipts.checked(
        apiClient.getForSession(ApiConfig.business("/me/points"), expectedToken),
        AccountReceipts::points
    )

    fun devices(expectedToken: String): ApiResult<String> =
        apiClient.getForSession(ApiConfig.business("/devices"), expectedToken)

    /**
     * Marks a device as connected and bound; the name goes out as both "displayName" and "name".
     * The validator is deviceGrowth with false, while deviceUsage passes true for the same device
     * id.
     */
    fun deviceReady(
        deviceId: String,
        name: String,
        model: String,
        serial: String,
        rssi: Int,
        expectedToken: String
    ): ApiResult<String> {
        val path = ApiConfig.business("/devices/${urlPathSegment(deviceId)}/connect")
        val body = JSONObject()
            .put("displayName", name).put("name", name).put("model", model)
            .put("serialNumber", serial).put("rssi", rssi)
            .put("connected", true).put("bound", true)
            .toString()
        return AccountReceipts.checked(apiClient.postForSession(path, body, expectedToken)) {
            AccountReceipts.deviceGrowth(it, deviceId, false)
        }
    }

    /**
     * seconds, start and end are forwarded exactly as given; no check is made that start precedes
     * end or that seconds is positive.
     */
    fun deviceUsage(
        deviceId: String,
        name: String,
        model: String,
        serial: String,
        rssi: Int,
        seconds: Int,
        start: String,
        end: String,
        expectedToken: String
    ): ApiResult<String> {
        val path = ApiConfig.business("/devices/${urlPathSegment(deviceId)}/usage")
        val body = JSONObject()
            .put("displayName", name).put("name", name).put("model", model)
            .put("serialNumber", serial).put("rssi", rssi)
            .put("controlledSeconds", seconds).put("startedAt", start).put("endedAt", end)
            .toString()
        return AccountReceipts.checked(apiClient.postForSession(path, body, expectedToken)) {
            AccountReceipts.deviceGrowth(it, deviceId, true)
        }
    }

    fun unbindDevice(deviceId: String, expectedToken: String): ApiResult<String> =
        apiClient.deleteForSession(
            ApiConfig.business("/devices/${urlPathSegment(deviceId)}"),
            expectedToken
        )

    /**
     * The payload must hold "serialNumber", "deviceName" and a "lightStructure" object with "mode"
     * and "ledCount", plus "layout" when mode is "multi". These keys are read only inside the
     * validator, so the request is sent before their absence would show.
     */
    fun updateDeviceStructure(
        deviceId: String,
        payload: JSONObject,
        expectedToken: String
    ): ApiResult<String> {
        val path = ApiConfig.business("/devices/${urlPathSegment(deviceId)}")
        return AccountReceipts.checked(
            apiClient.patchForSession(path, payload.toString(), expectedToken)
        ) { response ->
            require(
                response.opt("id") == deviceId &&
                    response.opt("serialNumber") == payload.getString("serialNumber") &&
                    response.opt("deviceName") == payload.getString("deviceName")
            )
            val expectedStructure = payload.getJSONObject("lightStructure")
            val actualStructure = response.getJSONObject("lightStructure")
            // Beyond echoing the requested mode, the server must mark the structure with source
            // "userManual" and a non-blank updatedAt.
            require(
                actualStructure.opt("mode") == expectedStructure.getString("mode") &&
                    actualStructure.opt("source") == "userManual" &&
                    actualStructure.optString("updatedAt").isNotBlank()
            )
            // The -1 default makes a missing ledCount fail: with 60 expected and no ledCount
            // returned, -1 != 60 and require throws.
            require(actualStructure.optInt("ledCount", -1) == expectedStructure.getInt("ledCount"))
            // Layout is compared only in multi mode; for other modes any returned layout is
            // accepted.
            if (expectedStructure.getString("mode") == "multi") {
                require(actualStructure.opt("layout") == expectedStructure.getString("layout"))
            }
        }
    }

    /**
     * The body is an empty JSON object, so the check-in carries no client data.
     */
    fun checkIn(expectedToken: String): ApiResult<String> = AccountReceipts.checked(
        apiClient.postForSession(ApiConfig.business("/me/check-in"), "{}", expectedToken),
        AccountReceipts::checkIn
    )

    fun notifications(expectedToken: String): ApiResult<String> =
        apiClient.getForSession(ApiConfig.business("/notifications"), expectedToken)

    /**
     * opt returns Boolean false for a JSON false, so a string "false" or a missing unread field
     * fails the check.
     */
    fun markNotificationRead(id: String, expectedToken: String): ApiResult<String> =
        AccountReceipts.checked(
            apiClient.patchForSession(
                ApiConfig.business("/notifications/${urlPathSegment(id)}/read"),
                "{}",
                expectedToken
            )
        ) { response -> require(response.opt("id") == id && response.opt("unread") == false) }

    /**
     * Validates the list itself instead of using checked: any non-Success result is returned
     * untouched, and a Success is returned unchanged only if every row passes
     * AccountReceipts.address; an empty list passes.
     */
    fun addresses(expectedToken: String): ApiResult<String> {
        val response = apiClient.getForSession(ApiConfig.business("/addresses"), expectedToken)
        if (response !is ApiResult.Success) return response
        return try {
            val envelope = JSONObject(response.value)
            require(envelope.opt("ok") == true)
            // Accepts both shapes, {"ok":true,"data":[...]} and
            // {"ok":true,"data":{"items":[...]}}; anything else throws and becomes the
            // invalid_response failure below.
            val rows = envelope.optJSONArray("data")
                ?: envelope.getJSONObject("data").getJSONArray("items")
            for (index in 0 until rows.length()) AccountReceipts.address(rows.getJSONObject(index))
            response
        } catch (e: Exception) {
            ApiResult.Failure(
                null,
                ApiError(
                    "invalid_response",
                    "服务器地址列表不完整，请重试"
                )
            )
        }
    }

    /**
     * Unlike the other address writes, this skips addressActionFailure and the blank-field check,
     * so validation comes only from AccountReceipts.address on the response.
     */
    fun createAddress(
        receiver: String,
        phone: String,
        region: String,
        detail: String,
        expectedToken: String
    ): ApiResult<String> {
        val body = JSONObject()
            .put("receiver", receiver).put("phone", phone)
            .put("region", region).put("detail", detail)
            .toString()
        return AccountReceipts.checked(
            apiClient.postForSession(ApiConfig.business("/addresses"), body, expectedToken),
            AccountReceipts::address
        )
    }

    fun updateAddress(
        id: String,
        receiver: String,
        phone: String,
        region: String,
        detail: String,
        expectedToken: String
    ): ApiResult<String> {
        // Runs first, so a blank token reports not_logged_in even when fields are also blank.
        addressActionFailure(id, expectedToken)?.let { return it }
        // isBlank also rejects whitespace-only values, but non-blank values are sent untrimmed.
        if (listOf(receiver, phone, region, detail).any(String::isBlank)) {
            return ApiResult.Failure(
                null,
                ApiError(
                    "address_missing_field",
                    "请完整填写收货人、手机号、地区和详细地址"
                )
            )
        }
        // Kept as a JSONObject rather than a string so the validator can read the sent fields
        // back.
        val body = JSONObject()
            .put("receiver", receiver).put("phone", phone)
            .put("region", region).put("detail", detail)
        return AccountReceipts.checked(
            apiClient.patchForSession(
                ApiConfig.business("/addresses/${urlPathSegment(id)}"),
                body.toString(),
                expectedToken
            )
        ) { response ->
            AccountReceipts.address(response)
            // The id is compared trimmed, matching the trimmed path segment, while each field must
            // echo exactly what was sent.
            require(
                response.opt("id") == id.trim() &&
                    listOf("receiver", "phone", "region", "detail").all { field ->
                        response.opt(field) == body.getString(field)
                    }
            )
        }
    }

    fun setDefaultAddress(id: String, expectedToken: String): ApiResult<String> {
        addressActionFailure(id, expectedToken)?.let { return it }
        // Only isDefault is sent, so the other address fields are left as the server has them.
        val body = JSONObject().put("isDefault", true).toString()
        return AccountReceipts.checked(
            apiClient.patchForSession(
                ApiConfig.business("/addresses/${urlPathSegment(id)}"),
                body,
                expectedToken
            )
        ) { response ->
            AccountReceipts.address(response)
            require(response.opt("id") == id.trim() && response.opt("isDefault") == true)
        }
    }

    fun deleteAddress(id: String, expectedToken: String): ApiResult<String> {
        addressActionFailure(id, expectedToken)?.let { return it }
        return AccountReceipts.checked(
            apiClient.deleteForSession(
                ApiConfig.business("/addresses/${urlPathSegment(id)}"),
                expectedToken
            )
        ) { response ->
            AccountReceipts.address(response)
            require(response.opt("id") == id.trim())
        }
    }

    /**
     * Returns null when the action may proceed, letting callers write `?.let { return it }`.
     */
    private fun addressActionFailure(
        id: String,
        expectedToken: String
    ): ApiResult.Failure? = when {
        expectedToken.isBlank() -> ApiResult.Failure(
            null,
            ApiError("not_logged_in", "请先登录后管理收货地址")
        )
        // "." and ".." pass through URLEncoder unchanged and would act as current or parent
        // directory segments in the URL, pointing the request at another path; " .. " trims to
        // ".." and is rejected too.
        id.trim().isEmpty() || id.trim() == "." || id.trim() == ".." ->
            ApiResult.Failure(
                null,
                ApiError("address_missing_id", "地址标识无效，请刷新后重试")
            )
        else -> null
    }

    fun orders(expectedToken: String): ApiResult<String> =
        apiClient.getForSession(ApiConfig.business("/orders"), expectedToken)

    /**
     * Trims, then encodes reserved characters, so "a b/c" becomes "a+b%2Fc" and then "a%20b%2Fc".
     * A literal "+" in the input is already "%2B" before the replace, so only spaces are affected.
     */
    private fun urlPathSegment(segment: String): String {
        return URLEncoder.encode(segment.trim(), Charsets.UTF_8.name())
            // URLEncoder uses form encoding; a path segment needs spaces as %20.
            .replace("+", "%20")
    }
}
