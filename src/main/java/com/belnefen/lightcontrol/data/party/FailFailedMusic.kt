/*
 * Reports a music failure to the session, but only when the failing player still matters to it.
 */
package com.belnefen.lightcontrol.data.party

import android.media.MediaPlayer
import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.failFailedMusic(
    failedPlayer: MediaPlayer,
    activePlayer: MediaPlayer,
    session: PartyRealtimeSession,
    capturedGeneration: Long,
    requestState: PartyAudioPreparation.Request<MediaPlayer>,
) {
    // Reference equality with === ignores failures from any player other than the active one.
    if (
        failedPlayer === activePlayer &&
            PartyRealtimeSession.synchronizeMusicIsCurrent(capturedGeneration, session, requestState)
    ) {
        session.failMusic()
    }
}
