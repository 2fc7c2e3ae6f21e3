/*
 * Refreshes the session; any failure is shown through the session, not rethrown.
 */
package com.belnefen.lightcontrol.ydp

class RefreshAfterDescriptorWrite(private val session: YdpSession) {
    suspend operator fun invoke() {
        try { session.refresh() } catch (error: Throwable) { session.showError(error) }
    }
}
