/*
 * Profile snapshot read remotely; every data field is optional, and the status text defaults to
 * saying /me/profile has not been read.
 */
package com.belnefen.lightcontrol

data class ProfileRemoteSnapshot(
    val userId: String? = null,
    val nickname: String? = null,
    val phoneMasked: String? = null,
    val signature: String? = null,
    val nameplateColor: String? = null,
    val customColorHex: String? = null,
    val avatarDataUrl: String? = null,
    val avatarUri: String? = null,
    val syncStatus: String = "未读取 /me/profile",
    val rawReceived: Boolean = false,
) {
    /**
     * Joins the fields with "|", turning nulls into empty text, so a change in avatarDataUrl or
     * syncStatus alone leaves the key unchanged; for example, nickname "A" and nothing else gives
     * "|A||||||false".
     */
    val applyKey: String
        get() = listOf(
            userId.orEmpty(),
            nickname.orEmpty(),
            phoneMasked.orEmpty(),
            signature.orEmpty(),
            nameplateColor.orEmpty(),
            customColorHex.orEmpty(),
            avatarUri.orEmpty(),
            rawReceived.toString(),
        ).joinToString("|")
}
