package com.belnefen.lightcontrol.auth

import androidx.test.core.app.ApplicationProvider
import com.belnefen.lightcontrol.network.ApiResult
import com.belnefen.lightcontrol.network.BelnefenApiClient
import com.belnefen.lightcontrol.stubs.Backend
import com.belnefen.lightcontrol.stubs.accounts
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sign-in, password and session rules of DefaultAuthRepository against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AuthRepositoryTest {
    private val backend = Backend()
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val tokens = SharedPreferencesAuthTokenStore(context)
    private val sessions = SharedPreferencesAuthSessionStore(context)
    /**
     * Counts calls to the client's invalidation callback; it is expected to reach 1 after an
     * expired token and to stay 0 after a network failure.
     */
    private var invalidated = 0
    /**
     * The client and the repository share one token store, so the token a sign-in saves is the one
     * the client sends and clears.
     */
    private val repository = DefaultAuthRepository(BelnefenApiClient(tokens) { invalidated++ }, tokens, sessions)
    private val phone = "13800138000"

    @Before fun up() { backend.start() }
    @After fun down() { backend.stop() }

    /**
     * Asks the backend to send a code for the test phone and returns that code from the backend's
     * code map; the test fails here if sending did not succeed.
     */
    private fun code(): String {
        assertTrue(repository.sendCode(phone, "d1") is ApiResult.Success)
        return backend.accounts.codes.getValue(phone).first
    }

    private fun errorCode(result: ApiResult<*>) = (result as ApiResult.Failure).error.code

    @Test
    fun wrongCodeSignsNobodyIn_andTheRightOneOnlyOnce() {
        val sent = code()
        // Picks a six-digit guess that always differs from the code actually sent.
        val wrong = if (sent == "000000") "111111" else "000000"
        assertEquals("invalid_code", errorCode(repository.loginWithCode(phone, wrong, "d1")))
        assertNull(tokens.currentToken())
        assertFalse(sessions.snapshot().isLoggedIn)

        val session = (repository.loginWithCode(phone, sent, "d1") as ApiResult.Success).value
        assertTrue(session.isLoggedIn)
        // The masked phone keeps the first three and the last four digits.
        assertEquals("138****8000", session.phoneMasked)
        assertFalse(session.hasPassword)
        // A used code is spent.
        repository.clearLocalSession()
        // The same code fails with invalid_code even though only the local session was cleared in
        // between.
        assertEquals("invalid_code", errorCode(repository.loginWithCode(phone, sent, "d1")))
    }

    @Test
    fun aLaterAttemptSupersedesAnEarlierOne() {
        val sent = code()
        val first = repository.beginLoginAttempt()
        repository.beginLoginAttempt()
        // The first attempt's handle is refused once a second attempt has begun, and no token is
        // stored.
        assertEquals("session_superseded", errorCode(repository.loginWithCode(phone, sent, "d1", first)))
        assertNull(tokens.currentToken())
    }

    @Test
    fun passwordRules_setThenChangeWithTheOldOne_thenResetByCode() {
        assertEquals("invalid_credentials", errorCode(repository.loginWithPassword(phone, "secret-123", "d1")))
        repository.loginWithCode(phone, code(), "d1")
        // A value with spaces around it is refused as invalid_password; the plain value on the
        // next line is accepted and sets hasPassword.
        assertEquals("invalid_password", errorCode(repository.savePassword(repository.beginAccountAction()!!, "", " 1234567 ", "d1")))
        val set = repository.savePassword(repository.beginAccountAction()!!, "", "secret-123", "d1") as ApiResult.Success
        assertTrue(set.value.hasPassword)

        repository.clearLocalSession()
        assertTrue((repository.loginWithPassword(phone, "secret-123", "d1") as ApiResult.Success).value.hasPassword)
        // Changing a password that is already set needs the current one, and a wrong old password
        // gives wrong_old_password.
        assertEquals("wrong_old_password", errorCode(repository.savePassword(repository.beginAccountAction()!!, "nope-nope", "another-456", "d1")))
        assertTrue(repository.savePassword(repository.beginAccountAction()!!, "secret-123", "another-456", "d1") is ApiResult.Success)

        repository.clearLocalSession()
        assertEquals("invalid_credentials", errorCode(repository.loginWithPassword(phone, "secret-123", "d1")))
        // A reset by code replaces the password without the old one; afterwards only the newest
        // password signs in.
        assertTrue(repository.resetPassword(phone, code(), "third-7890", "d1") is ApiResult.Success)
        repository.clearLocalSession()
        assertEquals("invalid_credentials", errorCode(repository.loginWithPassword(phone, "another-456", "d1")))
        assertTrue(repository.loginWithPassword(phone, "third-7890", "d1") is ApiResult.Success)
    }

    @Test
    fun anExpiredTokenEndsTheLocalSession() {
        repository.loginWithCode(phone, code(), "d1")
        // A lifetime of zero makes the token just issued count as expired on the next call.
        backend.accounts.sessionLifetimeMillis = 0
        val result = repository.me()
        assertEquals("invalid_session", errorCode(result))
        assertNull(tokens.currentToken())
        assertFalse(sessions.snapshot().isLoggedIn)
        assertEquals(1, invalidated)
    }

    @Test
    fun aNetworkFailureKeepsTheSession() {
        repository.loginWithCode(phone, code(), "d1")
        // Stopping the server turns the next call into a transport failure, which is reported as
        // network_error rather than as an auth error.
        backend.server.shutdown()
        assertEquals("network_error", errorCode(repository.me()))
        assertTrue(sessions.snapshot().isLoggedIn)
        assertTrue(tokens.currentToken() != null)
        assertEquals(0, invalidated)
    }

    @Test
    fun logoutAndDeleteEndTheServerSessionToo() {
        repository.loginWithCode(phone, code(), "d1")
        val token = tokens.currentToken()!!
        assertTrue(repository.logout() is ApiResult.Success)
        assertFalse(sessions.snapshot().isLoggedIn)
        // Logout also removes the token from the backend's session map, not just from the local
        // stores.
        assertFalse(backend.accounts.sessions.containsKey(token))
        // Without an account there is nothing to log out.
        assertEquals("session_superseded", errorCode(repository.logout()))

        repository.loginWithCode(phone, code(), "d1")
        val userId = sessions.snapshot().userId
        // Deleting the account removes the user from the backend and clears the stored token.
        assertTrue(repository.deleteAccount(repository.beginAccountAction()!!) is ApiResult.Success)
        assertFalse(backend.accounts.users.containsKey(userId))
        assertNull(tokens.currentToken())
    }
}
