package com.belnefen.lightcontrol.data.party

import android.os.Looper
import com.belnefen.lightcontrol.auth.AuthTokenStore
import com.belnefen.lightcontrol.network.ApiResult
import com.belnefen.lightcontrol.network.BelnefenApiClient
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** A signed-in user of the backend stand-in: its token and the party repository bound to it. */
class PartyUser(val id: String) {
    val token = "token-$id"
    private val tokens = object : AuthTokenStore {
        override fun save(token: String) = true
        override fun currentToken() = token
        override fun clear() = Unit
    }
    val repository = PartyRepository(BelnefenApiClient(tokens)).forSession(token, id)
}

fun ApiResult<String>.payload(): Any = JSONObject((this as ApiResult.Success).value).get("data")

fun ApiResult<String>.data(): JSONObject = payload() as JSONObject

fun ApiResult<String>.code(): String? = (this as? ApiResult.Failure)?.error?.code

/** Runs the main looper (and its clock) until the condition holds, or fails after about 10 s. */
fun awaitMain(what: String, condition: () -> Boolean) {
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (condition()) return
        Thread.sleep(10)
    }
    fail("timed out waiting for $what")
}
