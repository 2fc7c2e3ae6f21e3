/*
 * Pauses music only while the captured generation and request are still current for the session;
 * otherwise it does nothing.
 */
package com.belnefen.lightcontrol.data.party

import android.media.MediaPlayer

private class SynchronizeMusicPause(
    private val session: PartyRealtimeSession,
    private val capturedGeneration: Long,
    private val requestState: PartyAudioPreparation.Request<MediaPlayer>,
) {
    suspend operator fun invoke() {
        if (!session.synchronizeMusicIsCurrent(capturedGeneration, requestState)) return
        // Suppression is set before the audio is released and pause is sent.
        session.audioSuppressed = true
        session.releaseAudio()
        session.perform("pause")
    }
}
