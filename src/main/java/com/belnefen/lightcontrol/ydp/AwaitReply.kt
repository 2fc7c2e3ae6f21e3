/*
 * Suspends until the wrapped deferred completes, then returns that JSON reply.
 */
package com.belnefen.lightcontrol.ydp

import kotlinx.coroutines.CompletableDeferred
import org.json.JSONObject

class AwaitReply(
    private val reply: CompletableDeferred<JSONObject>,
) {
    suspend operator fun invoke(): JSONObject = reply.await()
}
