package com.belnefen.lightcontrol.auth

import android.content.Context

/** The session token in the app's private preferences; save reports whether it was written. */
class SharedPreferencesAuthTokenStore(context: Context) : AuthTokenStore {
    private val prefs = context.getSharedPreferences("belnefen_auth_token", Context.MODE_PRIVATE)

    override fun save(token: String): Boolean = prefs.edit().putString("token", token).commit()

    override fun currentToken(): String? = prefs.getString("token", null)

    override fun clear() {
        prefs.edit().remove("token").commit()
    }
}
