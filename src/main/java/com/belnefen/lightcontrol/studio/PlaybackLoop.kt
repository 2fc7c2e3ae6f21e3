/*
 * Calls tick about every 33 ms while the transport reports playing.
 */
package com.belnefen.lightcontrol.studio

import kotlinx.coroutines.delay

suspend fun pumpPlayback(transport: StudioTransport) {
    while (transport.playing) { transport.tick(); delay(33) }
}
