/*
 * Stages the target program's bytes in the session library cache and stores the resulting stage in
 * the shared reference for the caller.
 */
package com.belnefen.lightcontrol.data.party

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref

private suspend fun CoroutineScope.prepareFileStage(
    stage: Ref.ObjectRef<PartyCacheStage?>,
    session: PartyRealtimeSession,
    bytes: ByteArray?,
    target: PartyRealtimeState,
) {
    // Precondition: bytes must be non-null, because the call below uses !!.
    val worker = coroutineContext
    // Staging stops as soon as the worker coroutine is cancelled.
    stage.element = session.library.stageCache(bytes!!, target.programId) { worker.ensureActive() }
}
