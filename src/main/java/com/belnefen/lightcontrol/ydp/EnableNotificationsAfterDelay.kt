package com.belnefen.lightcontrol.ydp

import kotlinx.coroutines.delay

/**
 * captured is the session generation when this was scheduled, compared after the wait.
 */
class EnableNotificationsAfterDelay(
    private val captured: Long,
    private val session: YdpSession,
) {
    suspend operator fun invoke() {
        delay(2500L)
        // Skip if the session reconnected meanwhile or notifications are already being started
        if (captured == session.generation && !session.notifyStarting) session.enableNotifications()
    }
}
