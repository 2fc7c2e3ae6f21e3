/*
 * Bundles repeat members that share one source range and serializes the group, nesting each
 * member's JSON in an array.
 */
package com.belnefen.lightcontrol.studio

import java.util.UUID
import org.json.JSONObject

data class StudioRepeatGroup(
    val id: String = UUID.randomUUID().toString(),
    val source: StudioRange,
    val members: List<StudioRepeatMember>,
) {
    fun json(): JSONObject = JSONObject()
        .put("id", id)
        .put("source", source.json())
        .put("members", members.map { it.json() }.jsonArray())
}
