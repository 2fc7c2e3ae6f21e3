/*
 * Carries a generation, token and session snapshot into account-level repository calls.
 */
package com.belnefen.lightcontrol.auth

class AccountSessionAction(
    internal val generation: Long,
    internal val token: String,
    internal val session: AuthSessionSnapshot,
)
