/*
 * Runs syncProtocolCatalog with the app's own client, token store and catalog store against the
 * Backend. It checks the outcome, the status text and the cached state over three syncs: signed
 * out, first signed in, and repeated. cached and status are Compose state holders that the sync
 * writes into. They persist between calls within the test, so each sync sees what the one before
 * it stored. Logging in through DefaultAuthRepository on the same context's token store is what
 * turns the refused sync into an applied one.
 */
package com.belnefen.lightcontrol

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.belnefen.lightcontrol.auth.DefaultAuthRepository
import com.belnefen.lightcontrol.auth.SharedPreferencesAuthSessionStore
import com.belnefen.lightcontrol.auth.SharedPreferencesAuthTokenStore
import com.belnefen.lightcontrol.data.protocol.ProtocolSyncRepository
import com.belnefen.lightcontrol.network.BelnefenApiClient
import com.belnefen.lightcontrol.protocol.LightProtocolCatalog
import com.belnefen.lightcontrol.protocol.LightProtocolCatalogStore
import com.belnefen.lightcontrol.stubs.Backend
import com.belnefen.lightcontrol.stubs.accounts
import com.belnefen.lightcontrol.stubs.protocolCatalog
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The protocol catalog sync's outcomes against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ProtocolCatalogRefreshTest {
    private val backend = Backend()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val tokens = SharedPreferencesAuthTokenStore(context)
    private val client = BelnefenApiClient(tokens)
    private val store = LightProtocolCatalogStore(context)
    /**
     * Starts empty, so the first signed-in sync counts as a change.
     */
    private val cached = mutableStateOf(LightProtocolCatalog.Empty)
    private val status = mutableStateOf("")

    @Before fun up() { backend.start() }
    @After fun down() { backend.stop() }

    /**
     * runBlocking is used because the sync suspends. A fresh repository is built for each call,
     * while store, cached and status carry over.
     */
    private fun sync() = runBlocking { syncProtocolCatalog(ProtocolSyncRepository(client), store, cached, status) }

    @Test
    fun signedOutSyncIsRefused_signedInItAppliesOnce_thenIsCurrent() {
        backend.protocolCatalog.publish(
            JSONObject().put("id", "effect-01").put("protocolKeys", JSONArray().put("ltfa86")).put("effectId", 1).put("status", "active"),
        )
        // No token is stored yet, so the sync fails and puts the sign-in prompt into status.
        assertEquals(ProtocolCatalogApplyOutcome.Failed, sync().outcome)
        assertEquals("登录状态已失效或尚未登录，请登录后同步协议", status.value)

        val auth = DefaultAuthRepository(client, tokens, SharedPreferencesAuthSessionStore(context))
        auth.sendCode("13500135000", "d1")
        // The login code is read from the Backend's record for the phone, as the first value of
        // the stored pair.
        auth.loginWithCode("13500135000", backend.accounts.codes.getValue("13500135000").first, "d1")
        val applied = sync()
        assertEquals(ProtocolCatalogApplyOutcome.CatalogApplied, applied.outcome)
        assertEquals("常亮", store.load()!!.effects.single().title)
        // The cached state takes the revision the Backend served. With nothing new published, the
        // next sync reports AlreadyCurrent.
        assertEquals("2", cached.value.revision)
        assertEquals(ProtocolCatalogApplyOutcome.AlreadyCurrent, sync().outcome)
    }
}
