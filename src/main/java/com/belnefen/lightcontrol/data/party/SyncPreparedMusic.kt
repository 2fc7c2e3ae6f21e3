/*
 * Asks the session to synchronize music once a player finishes preparing, if that preparation
 * still applies.
 */
package com.belnefen.lightcontrol.data.party

import android.media.MediaPlayer
import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.syncPreparedMusic(
    preparedPlayer: MediaPlayer,
    activePlayer: MediaPlayer,
    session: PartyRealtimeSession,
    requestState: PartyAudioPreparation.Request<MediaPlayer>,
    capturedGeneration: Long,
) {
    // Music syncs only when the player is the active instance, the generation passes, and the
    // request reports prepared.
    if (
        preparedPlayer === activePlayer &&
            PartyRealtimeSession.synchronizeMusicIsCurrent(capturedGeneration, session, requestState) &&
            session.audioPreparation.prepared(requestState)
    ) {
        session.synchronizeMusic(true)
    }
}
