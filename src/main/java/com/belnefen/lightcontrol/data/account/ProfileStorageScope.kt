/*
 * Builds per-owner storage names from a namespace plus a digest of the session owner, so each
 * logged-in account gets its own name and all guests share one.
 */
package com.belnefen.lightcontrol.data.account

import com.belnefen.lightcontrol.auth.AuthSessionSnapshot
import java.security.MessageDigest

fun profileStorageName(session: AuthSessionSnapshot): String =
    accountStorageName("belnefen_profile_local", session)

// Storage name is the namespace plus the hex SHA-256 of the owner ("account:<id>" or "guest").
fun accountStorageName(namespace: String, session: AuthSessionSnapshot): String {
    val owner = when {
        session.isLoggedIn -> {
            // A logged-in session whose userId is null or blank throws IllegalArgumentException
            // instead of falling back to the guest owner.
            val userId = session.userId?.takeIf(String::isNotBlank)
                ?: throw IllegalArgumentException("账号身份缺失")
            "account:$userId"
        }
        else -> "guest"
    }
    val digest = MessageDigest.getInstance("SHA-256").digest(owner.toByteArray(Charsets.UTF_8))
    // Each byte becomes exactly two lowercase hex digits, so the suffix is always 64 characters
    // long.
    val suffix = digest.joinToString(separator = "") { "%02x".format(it) }
    return "${namespace}_$suffix"
}
