package com.belnefen.lightcontrol.data.party

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

private suspend fun CoroutineScope.missingLibraryIds(
    reply: JSONObject,
    items: List<PartyLocalProgram>,
): Set<String> {
    val missing = reply.getJSONArray("missing")
    // Duplicate ids collapse into one; an empty array gives an empty set, which passes.
    val ids = (0 until missing.length()).map { missing.getString(it) }.toSet()
    // Every id the peer reports missing must belong to a local program.
    require(ids.all { id -> items.any { it.id == id } })
    return ids
}
