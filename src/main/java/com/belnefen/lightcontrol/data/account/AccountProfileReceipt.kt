/*
 * Parses a profile reply and returns its data object only after the ok flag, a non-blank id, a
 * usable name and the optional text field types all pass their checks.
 */
package com.belnefen.lightcontrol.data.account

import org.json.JSONObject

internal object AccountProfileReceipt {
    fun decode(raw: String): JSONObject {
        val envelope = JSONObject(raw)
        require(envelope.opt("ok") == true) { "资料回执无效" }
        val data = envelope.getJSONObject("data")
        require(!data.opt("id").let { it !is String || it.isBlank() }) { "资料缺少账号身份" }
        val hasName = listOf(data.opt("username"), data.opt("nickname")).any {
            it is String && it.isNotBlank()
        }
        require(hasName) { "资料缺少昵称" }
        // An absent or JSON null field passes, and any non-string value throws.
        listOf("phoneMasked", "signature", "avatar", "nameplateColor", "customNameplateColorHex").forEach { field ->
            require(data.isNull(field) || data.opt(field) is String) { "资料字段格式无效" }
        }
        return data
    }
}
