/*
 * Declares the sign-in and account operations, each returning an ApiResult. Logins yield an
 * AuthSessionSnapshot. Login methods are tagged with an attempt number, and account-changing
 * methods with an AccountSessionAction, so callers obtain those first.
 */
package com.belnefen.lightcontrol.auth

import com.belnefen.lightcontrol.network.ApiResult

interface AuthRepository {
    fun beginLoginAttempt(): Long
    fun cancelPendingLogin()
    fun sendCode(phone: String, deviceId: String): ApiResult<String>
    /**
     * The default attempt is evaluated at each call, so omitting it starts a new login attempt.
     */
    fun loginWithCode(
        phone: String,
        code: String,
        deviceId: String,
        attempt: Long = beginLoginAttempt(),
    ): ApiResult<AuthSessionSnapshot>

    fun loginWithPassword(
        phone: String,
        password: String,
        deviceId: String,
        attempt: Long = beginLoginAttempt(),
    ): ApiResult<AuthSessionSnapshot>

    fun resetPassword(
        phone: String,
        code: String,
        newPassword: String,
        deviceId: String,
        attempt: Long = beginLoginAttempt(),
    ): ApiResult<AuthSessionSnapshot>

    fun savePassword(action: AccountSessionAction, oldPassword: String, newPassword: String, deviceId: String): ApiResult<AuthSessionSnapshot>
    fun me(): ApiResult<String>
    /**
     * May return null; logout accepts that null, while savePassword and deleteAccount require a
     * non-null action.
     */
    fun beginAccountAction(): AccountSessionAction?
    fun logout(action: AccountSessionAction? = beginAccountAction()): ApiResult<String>
    fun deleteAccount(action: AccountSessionAction): ApiResult<String>
    fun continueAsGuest()
    fun clearLocalSession()
}
