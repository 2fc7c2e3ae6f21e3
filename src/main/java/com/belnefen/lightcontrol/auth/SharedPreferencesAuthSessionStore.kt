/*
 * Keeps the sign-in state in one private preferences file and rebuilds an AuthSessionSnapshot from
 * it. Writes use commit, so they finish before the call returns.
 */
package com.belnefen.lightcontrol.auth

import android.content.Context

/**
 * The signed-in account (or guest mode) kept in the app's private preferences, so a session
 * survives a restart.
 */
class SharedPreferencesAuthSessionStore(context: Context) : AuthSessionStore {
    private val prefs = context.getSharedPreferences("belnefen_auth_session", Context.MODE_PRIVATE)

    override fun snapshot(): AuthSessionSnapshot {
        // A set flag with a missing or blank userId still counts as signed out.
        val loggedIn = prefs.getBoolean("loggedIn", false) && !prefs.getString("userId", null).isNullOrBlank()
        // A signed-out snapshot carries only the guest flag; every account field stays at its
        // default.
        if (!loggedIn) return AuthSessionSnapshot(isLoggedIn = false, isGuest = prefs.getBoolean("guest", false))
        return AuthSessionSnapshot(
            isLoggedIn = true,
            userId = prefs.getString("userId", null),
            displayName = prefs.getString("displayName", null),
            hasPassword = prefs.getBoolean("hasPassword", false),
            phoneMasked = prefs.getString("phoneMasked", null),
        )
    }

    /**
     * Signing in clears the guest flag in the same edit, and the Boolean reports whether the
     * commit was written.
     */
    override fun setLoggedIn(userId: String, username: String, hasPassword: Boolean, phoneMasked: String?): Boolean =
        prefs.edit()
            .putBoolean("loggedIn", true)
            .putBoolean("guest", false)
            .putString("userId", userId)
            .putString("displayName", username)
            .putBoolean("hasPassword", hasPassword)
            .putString("phoneMasked", phoneMasked)
            .commit()

    override fun continueAsGuest() {
        // The editor applies clear() before the puts, so guest mode wipes every account key yet
        // keeps its own flag.
        prefs.edit().clear().putBoolean("guest", true).commit()
    }

    override fun clear() {
        prefs.edit().clear().commit()
    }
}
