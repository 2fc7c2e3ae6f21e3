package com.belnefen.lightcontrol

import android.content.Context
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.auth.SharedPreferencesAuthSessionStore
import com.belnefen.lightcontrol.auth.SharedPreferencesAuthTokenStore
import com.belnefen.lightcontrol.network.BelnefenApiClient
import com.belnefen.lightcontrol.stubs.Backend
import com.belnefen.lightcontrol.stubs.accounts

/**
 * Signs the phone's account in on this backend through the app's own auth repository and stores,
 * as the login screen does; gives the account's user id.
 */
fun Backend.signIn(context: Context, phone: String, deviceId: String = "d1"): String {
    val tokens = SharedPreferencesAuthTokenStore(context)
    val sessions = SharedPreferencesAuthSessionStore(context)
    val auth = DefaultAuthRepository(BelnefenApiClient(tokens), tokens, sessions)
    auth.sendCode(phone, deviceId)
    auth.loginWithCode(phone, accounts.codes.getValue(phone).first, deviceId)
    return sessions.snapshot().userId!!
}
