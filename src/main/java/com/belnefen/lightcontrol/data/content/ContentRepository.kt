/*
 * Maps content operations onto business API paths through one shared client. Every method returns
 * the client's ApiResult<String> unchanged, with no parsing, retries or validation here.
 */
package com.belnefen.lightcontrol.data.content

import com.belnefen.lightcontrol.network.ApiConfig
import com.belnefen.lightcontrol.network.ApiResult
import com.belnefen.lightcontrol.network.BelnefenApiClient

class ContentRepository(
    private val apiClient: BelnefenApiClient,
) {
    /**
     * Page and pageSize are put into the query string unchecked, and the defaults ask for page 1
     * with 24 items.
     */
    fun products(page: Int = 1, pageSize: Int = 24): ApiResult<String> =
        apiClient.get(ApiConfig.business("/products?page=$page&pageSize=$pageSize"))

    fun uploads(): ApiResult<String> = apiClient.get(ApiConfig.business("/uploads"))

    /**
     * The payload string is handed to the client as given and is not checked or rebuilt.
     */
    fun createUpload(existingServerPayload: String): ApiResult<String> =
        apiClient.post(ApiConfig.business("/uploads"), existingServerPayload)

    fun savedContent(): ApiResult<String> = apiClient.get(ApiConfig.business("/saved-content"))

    fun createSavedContent(existingServerPayload: String): ApiResult<String> =
        apiClient.post(ApiConfig.business("/saved-content"), existingServerPayload)

    /**
     * This delete carries a payload, while clearSavedLightEffects calls delete with only its path.
     */
    fun deleteSavedContent(existingServerPayload: String): ApiResult<String> =
        apiClient.delete(ApiConfig.business("/saved-content"), existingServerPayload)

    fun clearSavedLightEffects(): ApiResult<String> =
        apiClient.delete(ApiConfig.business("/saved-content/light-effects"))
}
