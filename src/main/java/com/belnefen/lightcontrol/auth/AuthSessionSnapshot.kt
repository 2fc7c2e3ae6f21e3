/*
 * Immutable view of the sign-in state, where isGuest defaults to the inverse of isLoggedIn.
 */
package com.belnefen.lightcontrol.auth

data class AuthSessionSnapshot(
    val isLoggedIn: Boolean,
    val userId: String? = null,
    val displayName: String? = null,
    val hasPassword: Boolean = false,
    val isGuest: Boolean = !isLoggedIn,
    val phoneMasked: String? = null,
)
