/*
 * Wraps a repeat with a state string; the states following and sourceMissing mark it locked.
 */
package com.belnefen.lightcontrol.studio

import org.json.JSONObject

data class StudioRepeatMember(
    val section: StudioRepeat,
    val state: String,
) {
    val locked: Boolean get() = state == "following" || state == "sourceMissing"

    fun json(): JSONObject = JSONObject()
        .put("section", section.json())
        .put("state", state)
}
