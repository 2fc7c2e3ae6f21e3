package com.belnefen.lightcontrol.studio

import org.json.JSONObject

/** One entry of the samples manifest that StudioSamples reads. */
data class StudioSample(
    val id: String,
    val title: String,
    val artist: String,
    val version: String,
    val audioURL: String,
) {
    /** The song object a program made from this sample carries. */
    fun song(): JSONObject =
        JSONObject().put("title", title).put("artist", artist).put("version", version).put("originNote", "")
}
