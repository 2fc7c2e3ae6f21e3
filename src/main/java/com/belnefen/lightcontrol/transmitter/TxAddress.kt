/*
 * Turns user input into a host by trimming, lowercasing and dropping a trailing :80. It accepts
 * only .local names or private and link-local IPv4 addresses, and fails with
 * IllegalArgumentException otherwise; any other port fails because ':' is rejected.
 */
package com.belnefen.lightcontrol.transmitter

import java.util.Locale

object TxAddress {
    fun host(input: String): String {
        val host = input.trim().lowercase(Locale.ROOT).removeSuffix(":80")
        require(
            host.length in 1..253 &&
                host.none { it in "/@#?:\\" },
        ) { "请输入局域网 IPv4 地址或 .local 主机名" }
        val parts = host.split('.')
        if (host.endsWith(".local")) {
            require(
                parts.size >= 2 &&
                    parts.all { Regex("[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?").matches(it) },
            )
        } else {
            require(
                parts.size == 4 &&
                    parts.all { Regex("0|[1-9][0-9]{0,2}").matches(it) && it.toInt() in 0..255 },
            )
            val octets = parts.map(String::toInt)
            // Only private and link-local IPv4 ranges are accepted.
            require(
                octets[0] == 10 ||
                    (octets[0] == 172 && octets[1] in 16..31) ||
                    (octets[0] == 192 && octets[1] == 168) ||
                    (octets[0] == 169 && octets[1] == 254),
            )
        }
        return host
    }
}
