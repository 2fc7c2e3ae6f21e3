/*
 * Holds one sourceMs-to-targetMs time pair and serializes it to JSON.
 */
package com.belnefen.lightcontrol.studio

import org.json.JSONObject

data class StudioAnchor(val sourceMs: Int, val targetMs: Int) {
    fun json(): JSONObject = JSONObject().put("sourceMs", sourceMs).put("targetMs", targetMs)
}
