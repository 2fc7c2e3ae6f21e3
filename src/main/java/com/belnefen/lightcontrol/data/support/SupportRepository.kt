/*
 * helpFaqs is a plain GET. submitFeedback posts feedback tied to a session token and hands the
 * transport result to AccountReceipts.checked, together with a check built from
 * AccountReceipts.feedback and the expected user id.
 */
package com.belnefen.lightcontrol.data.support

import com.belnefen.lightcontrol.data.account.AccountReceipts
import com.belnefen.lightcontrol.network.ApiConfig
import com.belnefen.lightcontrol.network.ApiResult
import com.belnefen.lightcontrol.network.ApiTransport
import org.json.JSONObject

class SupportRepository(private val apiClient: ApiTransport) {
    fun helpFaqs(): ApiResult<String> =
        apiClient.get(ApiConfig.business("/help/faqs"))

    /**
     * Problem type and description are each sent under two keys, problemType and type,
     * problemDescription and description. expectedToken goes to postForSession, while
     * expectedUserId is used only inside the AccountReceipts.feedback lambda.
     */
    fun submitFeedback(
        problemType: String,
        problemDescription: String,
        contact: String,
        screenshotNote: String,
        screenshotAttachmentName: String,
        screenshotMimeType: String,
        screenshotDataURL: String,
        expectedToken: String,
        expectedUserId: String,
    ): ApiResult<String> =
        AccountReceipts.checked(
            apiClient.postForSession(
                ApiConfig.business("/feedback"),
                JSONObject()
                    .put("problemType", problemType)
                    .put("problemDescription", problemDescription)
                    .put("type", problemType)
                    .put("description", problemDescription)
                    .put("contact", contact)
                    .put("screenshotNote", screenshotNote)
                    .put("screenshotAttachmentName", screenshotAttachmentName)
                    .put("screenshotMimeType", screenshotMimeType)
                    .put("screenshotDataURL", screenshotDataURL)
                    .toString(),
                expectedToken,
            ),
        ) { AccountReceipts.feedback(it, expectedUserId) }
}
