/*
 * Keeps session state, read through snapshot() and changed by the login, guest and clear calls.
 */
package com.belnefen.lightcontrol.auth

interface AuthSessionStore {
    fun snapshot(): AuthSessionSnapshot
    fun setLoggedIn(userId: String, username: String, hasPassword: Boolean = false, phoneMasked: String? = null): Boolean
    fun continueAsGuest()
    fun clear()
}
