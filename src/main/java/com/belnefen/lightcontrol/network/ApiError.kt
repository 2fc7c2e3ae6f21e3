/*
 * Pairs an error code with a message and tells whether that code ends the session.
 */
package com.belnefen.lightcontrol.network

data class ApiError(
    val code: String,
    val message: String
) {
    /**
     * True only on an exact, case-sensitive match with one of the listed codes.
     */
    val invalidatesSession: Boolean
        get() = code in SESSION_INVALID_ERROR_CODES

    companion object {
        val SESSION_INVALID_ERROR_CODES = setOf(
            "invalid_session",
            "not_logged_in",
            "account_banned",
            "account_deleted",
            "session_expired"
        )
    }
}
