/*
 * Signs users in and out against a remote account API and keeps the local token store and session
 * store in step with the server's replies. Each operation first records a snapshot under
 * sessionLock: a generation number, or an AccountSessionAction holding the generation, token and
 * session. It then makes the network call outside the lock and, back under the lock, commits only
 * if that snapshot still matches, so a late reply cannot overwrite newer local state. Token and
 * session writes take the tokenStore monitor inside sessionLock, so that lock order must hold.
 * Replies count only when the envelope's ok is true, data is an object and the required fields are
 * non-blank strings.
 */
package com.belnefen.lightcontrol.auth

import com.belnefen.lightcontrol.network.ApiConfig
import com.belnefen.lightcontrol.network.ApiError
import com.belnefen.lightcontrol.network.ApiResult
import com.belnefen.lightcontrol.network.ApiTransport
import org.json.JSONObject

class DefaultAuthRepository(
    private val apiClient: ApiTransport,
    private val tokenStore: AuthTokenStore,
    private val sessionStore: AuthSessionStore,
) : AuthRepository {
    /**
     * Guards generation and every check-then-commit step; the network calls run outside it so a
     * slow request never blocks other callers.
     */
    private val sessionLock = Any()

    // Bumped on every login attempt and local session change so that late responses are discarded.
    private var generation = 0L

    /**
     * Gives null when the user is logged out, the userId is blank or no token is stored; otherwise
     * it freezes the current triple for the later isCurrent checks.
     */
    override fun beginAccountAction(): AccountSessionAction? = synchronized(sessionLock) {
        val session = sessionStore.snapshot()
        val token = tokenStore.currentToken()
        if (!session.isLoggedIn || session.userId.isNullOrBlank() || token.isNullOrBlank()) return null
        AccountSessionAction(generation, token, session)
    }

    /**
     * The caller must already hold sessionLock. Any change to the generation, the token or the
     * whole session snapshot makes the action stale.
     */
    private fun isCurrent(action: AccountSessionAction): Boolean =
        generation == action.generation && tokenStore.currentToken() == action.token && sessionStore.snapshot() == action.session

    fun isCurrentAccountAction(action: AccountSessionAction): Boolean = synchronized(sessionLock) { isCurrent(action) }

    /**
     * Looser than isCurrent: it compares only the login state and the userId, so a change to
     * profile fields such as the username does not count as a different session.
     */
    fun isSameAccountSession(action: AccountSessionAction): Boolean = synchronized(sessionLock) {
        val session = sessionStore.snapshot()
        generation == action.generation &&
            tokenStore.currentToken() == action.token &&
            session.isLoggedIn &&
            session.userId == action.session.userId
    }

    /**
     * Writes profile fields fetched elsewhere into the session, keeping hasPassword from the
     * action and falling back to its phoneMasked when none is given.
     */
    fun applyProfileIdentity(
        action: AccountSessionAction,
        id: String?,
        name: String?,
        phoneMasked: String?,
    ): ApiResult<AuthSessionSnapshot> = synchronized(sessionLock) {
        if (!isCurrent(action)) return superseded()
        if (id == null || id != action.session.userId || name.isNullOrBlank()) return invalidResponse()
        // Checks the token again under the tokenStore monitor; a false result or an exception from
        // setLoggedIn both become session_storage_failed.
        synchronized(tokenStore) {
            if (tokenStore.currentToken() != action.token) return@synchronized superseded<AuthSessionSnapshot>()
            val profileSaved = runCatching {
                sessionStore.setLoggedIn(
                    userId = id,
                    username = name,
                    hasPassword = action.session.hasPassword,
                    phoneMasked = phoneMasked ?: action.session.phoneMasked,
                )
            }.getOrDefault(false)
            if (!profileSaved) return@synchronized ApiResult.Failure(null, ApiError("session_storage_failed", "本机账号状态保存失败，请重试"))
            ApiResult.Success(sessionStore.snapshot())
        }
    }

    override fun savePassword(
        action: AccountSessionAction,
        oldPassword: String,
        newPassword: String,
        deviceId: String,
    ): ApiResult<AuthSessionSnapshot> {
        // This early check skips the request for an action that is already stale; the real guard
        // is the second check after the reply.
        if (!synchronized(sessionLock) { isCurrent(action) }) return superseded()
        val trimmedNew = newPassword.trim()
        // Example: a new password of "  abc12345 " trims to 8 characters and passes. When a
        // password already exists, the old one must be non-blank after trimming; when none exists,
        // the old one is ignored.
        val passwordAccepted = trimmedNew.length >= 8 &&
            (!action.session.hasPassword || oldPassword.trim().isNotEmpty())
        if (!passwordAccepted) return ApiResult.Failure(null, ApiError("invalid_password", "请检查原密码及至少 8 位的新密码"))
        val body = JSONObject().put("newPassword", trimmedNew).put("deviceId", deviceId)
        if (action.session.hasPassword) body.put("oldPassword", oldPassword.trim())
        // An account that has a password calls change and sends oldPassword; one without calls
        // set.
        val path = if (action.session.hasPassword) "/auth/password/change" else "/auth/password/set"
        val result = apiClient.postForSession(ApiConfig.business(path), body.toString(), action.token)
        return synchronized(sessionLock) {
            if (!isCurrent(action)) return@synchronized superseded<AuthSessionSnapshot>()
            if (result is ApiResult.Failure) return@synchronized result
            val data = validData((result as ApiResult.Success).value)
                ?: return@synchronized invalidResponse<AuthSessionSnapshot>()
            val user = data.optJSONObject("user")
                ?: return@synchronized invalidResponse<AuthSessionSnapshot>()
            val userId = user.requiredString("id")
            val username = user.requiredString("username") ?: user.requiredString("nickname")
            // hasPassword may be absent or null, but if present it must be a JSON boolean, and the
            // returned user must be the same userId.
            if (userId == null || userId != action.session.userId || username == null || (!user.isNull("hasPassword") && user.opt("hasPassword") !is Boolean)) {
                return@synchronized invalidResponse<AuthSessionSnapshot>()
            }
            val committed = synchronized(tokenStore) {
                if (tokenStore.currentToken() != action.token) return@synchronized false
                runCatching {
                    sessionStore.setLoggedIn(
                        userId = userId,
                        username = username,
                        hasPassword = user.opt("hasPassword") as? Boolean ?: true,
                        phoneMasked = user.requiredString("phoneMasked") ?: action.session.phoneMasked,
                    )
                }.getOrDefault(false)
            }
            // The server has already accepted the password, so this message differs from a plain
            // storage error and asks the user to sign in again.
            if (!committed) return@synchronized ApiResult.Failure(null, ApiError("session_storage_failed", "密码回执已收到，但本机状态保存失败，请重新登录核对"))
            ApiResult.Success(sessionStore.snapshot())
        }
    }

    override fun deleteAccount(action: AccountSessionAction): ApiResult<String> {
        if (!synchronized(sessionLock) { isCurrent(action) }) return superseded()
        val result = apiClient.deleteForSession(ApiConfig.business("/auth/account"), action.token)
        return synchronized(sessionLock) {
            if (!isCurrent(action)) return@synchronized superseded<String>()
            if (result is ApiResult.Failure) return@synchronized result
            val data = validData((result as ApiResult.Success).value)
            // Only a data.deleted value of exactly boolean true clears the local session; a
            // missing or string value gives invalid_response and leaves the session in place.
            if (data?.opt("deleted") != true) return@synchronized invalidResponse<String>()
            clearLocalSession()
            result
        }
    }


    /**
     * Not tied to any session or generation. The reply needs a non-blank phoneMasked and a numeric
     * expiresInSeconds above zero: 60 passes, while 0 or the string "60" fails.
     */
    override fun sendCode(phone: String, deviceId: String): ApiResult<String> {
        val result = apiClient.post(
            ApiConfig.business("/auth/send-code"),
            JSONObject().put("phone", phone).put("deviceId", deviceId).toString(),
        )
        if (result !is ApiResult.Success) return result
        val data = validData(result.value) ?: return invalidResponse()
        val expires = data.opt("expiresInSeconds") as? Number
        return if (data.requiredString("phoneMasked") != null && expires != null && expires.toDouble() > 0.0) result else invalidResponse()
    }

    /**
     * The returned number must be passed to a login method. A later beginLoginAttempt,
     * cancelPendingLogin or clearLocalSession raises generation, so an attempt that was given 5 is
     * dropped once generation reaches 6.
     */
    override fun beginLoginAttempt(): Long = synchronized(sessionLock) {
        generation += 1
        generation
    }

    override fun cancelPendingLogin() {
        synchronized(sessionLock) { generation += 1 }
    }

    override fun loginWithCode(phone: String, code: String, deviceId: String, attempt: Long): ApiResult<AuthSessionSnapshot> =
        login("/auth/login", phone, "code", code, deviceId, attempt)

    override fun loginWithPassword(phone: String, password: String, deviceId: String, attempt: Long): ApiResult<AuthSessionSnapshot> =
        login("/auth/password/login", phone, "password", password, deviceId, attempt)

    /**
     * Completes a reset through the code login path with newPassword added, so success signs the
     * user in.
     */
    override fun resetPassword(phone: String, code: String, newPassword: String, deviceId: String, attempt: Long): ApiResult<AuthSessionSnapshot> =
        login("/auth/password/reset", phone, "code", code, deviceId, attempt, newPassword)

    private fun login(path: String, phone: String, credentialKey: String, credential: String, deviceId: String, attemptGeneration: Long, newPassword: String? = null): ApiResult<AuthSessionSnapshot> {
        if (synchronized(sessionLock) { generation != attemptGeneration }) return superseded()
        val body = JSONObject().put("phone", phone).put(credentialKey, credential).put("deviceId", deviceId)
        if (newPassword != null) body.put("newPassword", newPassword)
        val result = apiClient.post(ApiConfig.business(path), body.toString())
        return synchronized(sessionLock) {
            if (attemptGeneration != generation) return@synchronized superseded<AuthSessionSnapshot>()
            if (result is ApiResult.Failure) return@synchronized result
            val data = validData((result as ApiResult.Success).value)
                ?: return@synchronized invalidResponse<AuthSessionSnapshot>()
            val user = data.optJSONObject("user")
                ?: return@synchronized invalidResponse<AuthSessionSnapshot>()
            val session = data.optJSONObject("session")
                ?: return@synchronized invalidResponse<AuthSessionSnapshot>()
            val token = session.requiredString("token")
                ?: return@synchronized invalidResponse<AuthSessionSnapshot>()
            val userId = user.requiredString("id")
                ?: return@synchronized invalidResponse<AuthSessionSnapshot>()
            val username = user.requiredString("username")
                ?: user.requiredString("nickname")
                ?: return@synchronized invalidResponse<AuthSessionSnapshot>()
            // Defaults to false when the reply omits hasPassword or sends a value that is not a
            // boolean.
            val hasPassword = user.opt("hasPassword") as? Boolean ?: false
            // The token is saved first, and the && skips setLoggedIn if that save fails. Any
            // failure or exception then clears both stores, so a saved token never stays without a
            // session.
            val committed = runCatching {
                synchronized(tokenStore) {
                    tokenStore.save(token) &&
                        sessionStore.setLoggedIn(
                            userId = userId,
                            username = username,
                            hasPassword = hasPassword,
                            phoneMasked = user.requiredString("phoneMasked"),
                        )
                }
            }.getOrDefault(false)
            if (!committed) {
                clearLocalSession()
                ApiResult.Failure(null, ApiError("session_storage_failed", "无法保存登录状态，请重试"))
            } else {
                ApiResult.Success(sessionStore.snapshot())
            }
        }
    }

    override fun me(): ApiResult<String> {
        // Uses the generation and the session snapshot, not the token, to decide whether the reply
        // is still relevant.
        val (requestGeneration, requestSession) = synchronized(sessionLock) {
            generation to sessionStore.snapshot()
        }
        val result = apiClient.get(ApiConfig.business("/auth/me"))
        return synchronized(sessionLock) {
            if (generation != requestGeneration || sessionStore.snapshot() != requestSession) {
                return@synchronized superseded<String>()
            }
            if (result is ApiResult.Failure) {
                // Only errors that the error marks as invalidating the session sign the user out;
                // other failures are passed back unchanged.
                if (result.error.invalidatesSession) {
                    clearLocalSession()
                }
                result
            } else {
                val data = validData((result as ApiResult.Success).value)
                    ?: return@synchronized invalidResponse<String>()
                // An explicit logged-out or guest reply ends the local session and comes back as a
                // 401 not_logged_in failure.
                if (data.opt("loggedIn") == false || data.opt("isGuest") == true) {
                    clearLocalSession()
                    return@synchronized ApiResult.Failure(401, ApiError("not_logged_in", "登录已失效，请重新登录"))
                }
                val user = data.optJSONObject("user")
                    ?: return@synchronized invalidResponse<String>()
                // Otherwise it needs exactly loggedIn true and isGuest false, a local userId that
                // matches user.id, and a username or nickname. A mismatch gives invalid_response
                // and does not clear anything.
                if (data.opt("loggedIn") != true ||
                    data.opt("isGuest") != false ||
                    requestSession.userId.isNullOrBlank() ||
                    user.requiredString("id") != requestSession.userId ||
                    (user.requiredString("username") ?: user.requiredString("nickname")) == null
                ) return@synchronized invalidResponse<String>()
                result
            }
        }
    }

    override fun logout(action: AccountSessionAction?): ApiResult<String> {
        // A null action is treated as superseded, so nothing is sent.
        if (action == null || synchronized(sessionLock) { !isCurrent(action) }) return superseded()
        val result = apiClient.postForSession(ApiConfig.business("/auth/logout"), "{}", action.token)
        return synchronized(sessionLock) {
            if (!isCurrent(action)) return@synchronized superseded<String>()
            // Once the action is still current, the local session is cleared whatever the server
            // replied, and that reply is returned as is.
            clearLocalSession()
            result
        }
    }

    override fun clearLocalSession() {
        synchronized(sessionLock) {
            // Raising the generation makes every pending login attempt and AccountSessionAction
            // stale before the stores are emptied.
            generation += 1
            synchronized(tokenStore) {
                tokenStore.clear()
                sessionStore.clear()
            }
        }
    }

    override fun continueAsGuest() {
        synchronized(sessionLock) {
            // Calling clearLocalSession while already holding sessionLock works because JVM
            // monitors are reentrant; the guest state is set only after the full wipe.
            clearLocalSession()
            sessionStore.continueAsGuest()
        }
    }

    /**
     * Gives null for text that is not JSON, for ok being anything other than boolean true, or for
     * a missing data object.
     */
    private fun validData(raw: String): JSONObject? = runCatching {
        val envelope = JSONObject(raw)
        (if (envelope.opt("ok") == true) envelope else null)?.optJSONObject("data")
    }.getOrNull()

    /**
     * Values that are not strings give null: a numeric id of 42 is rejected, as are empty and
     * whitespace-only strings.
     */
    private fun JSONObject.requiredString(name: String): String? = (opt(name) as? String)
        ?.trim()
        ?.takeIf { it.isNotEmpty() }

    private fun <T> invalidResponse(): ApiResult<T> =
        ApiResult.Failure(null, ApiError("invalid_response", "账号服务返回不完整，请稍后重试"))

    /**
     * Returned whenever a newer login attempt or session change has overtaken the request.
     */
    private fun <T> superseded(): ApiResult<T> =
        ApiResult.Failure(null, ApiError("session_superseded", "登录状态已变更"))
}
