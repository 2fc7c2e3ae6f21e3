/*
 * Reloads the local program list from the session library.
 */
package com.belnefen.lightcontrol.data.party

import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.refreshLibraryItems(session: PartyRealtimeSession): List<PartyLocalProgram> =
    session.library.load()
