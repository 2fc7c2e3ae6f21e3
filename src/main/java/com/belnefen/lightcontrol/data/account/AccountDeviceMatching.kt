package com.belnefen.lightcontrol.data.account

import java.util.Locale

// Returns the cloud id whose own id or alias list matches the hardware address, or null unless exactly one matches.
internal fun matchCloudDeviceId(
    address: String,
    records: Map<String, List<String>>,
): String? {
    fun normalize(raw: String): String = raw.lowercase(Locale.ROOT).replace(":", "").replace("-", "")

    val wanted = normalize(address)
    // Only a 12-hex-digit address is matched after lowercasing and dropping separators, so
    // "AA:BB-CC:DD:EE:FF" becomes "aabbccddeeff".
    if (!wanted.matches(Regex("[0-9a-f]{12}"))) return null
    return records
        .filter { (id, tokens) ->
            id.isNotBlank() && (tokens + id).any { normalize(it) == wanted }
        }
        .keys
        .singleOrNull()
}
