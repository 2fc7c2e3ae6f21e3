/*
 * Trims the session library cache for the target program id.
 */
package com.belnefen.lightcontrol.data.party

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext

private suspend fun CoroutineScope.prepareFileTrim(session: PartyRealtimeSession, target: PartyRealtimeState) {
    // Captured so the callback checks this coroutine's cancellation.
    val worker = coroutineContext
    session.library.trimCache(target.programId) { worker.ensureActive() }
}
