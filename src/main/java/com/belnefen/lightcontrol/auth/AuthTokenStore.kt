/*
 * Saves, reads and clears the current token; save returns a Boolean.
 */
package com.belnefen.lightcontrol.auth

interface AuthTokenStore {
    fun save(token: String): Boolean
    fun currentToken(): String?
    fun clear()
}
