/*
 * Holds one timed lighting clip on the studio timeline and converts it to and from a JSONObject.
 * The constructor defaults let a clip be built from just a start, a duration and a colour. json()
 * writes the stored fields, and the companion read() rebuilds a clip from them while checking the
 * effect name and the manuallyEdited type.
 */
package com.belnefen.lightcontrol.studio

import java.util.UUID

import org.json.JSONException
import org.json.JSONObject

/**
 * id gets a fresh random UUID whenever a construction omits it, while endColor and
 * effectDurationMs default to the color and durationMs passed in the same call.
 */
data class StudioClip(
    val id: String = UUID.randomUUID().toString(),
    val startMs: Int,
    val durationMs: Int,
    val color: StudioColor,
    val endColor: StudioColor = color,
    val brightness: Double = .8,
    val effect: StudioEffect = StudioEffect.solid,
    val periodMs: Int = 1_000,
    val phaseMs: Int = 0,
    val effectDurationMs: Int = durationMs,
    val minimumBrightness: Double? = null,
    val fadeCycleMs: Int? = null,
    val transitionInMs: Int? = null,
    val colorPaletteID: String? = null,
    val endColorPaletteID: String? = null,
    val manuallyEdited: Boolean? = null,
    val repeatGroupId: String? = null,
    val repeatMemberId: String? = null
) {
    /**
     * Exclusive end time, e.g. startMs 500 and durationMs 1200 give 1700.
     */
    val endMs: Int get() = startMs + durationMs

    /**
     * An explicit minimumBrightness wins; otherwise it is derived from the effect, e.g. brightness
     * .8 gives .2 for breathe, .144 for pulse, 0 for music and stays .8 for solid or fade.
     */
    val displayedMinimumBrightness: Double
        get() = minimumBrightness ?: when (effect) {
            StudioEffect.solid, StudioEffect.fade -> brightness
            StudioEffect.breathe -> brightness * .25
            StudioEffect.pulse -> brightness * .18
            StudioEffect.music -> 0.0
        }

    /**
     * The nullable fields go through JSONObject.put, which drops a key whose value is null, so
     * read() has to treat those keys as optional.
     */
    @Throws(JSONException::class)
    fun json(): JSONObject = JSONObject()
        .put("id", id)
        .put("startMs", startMs)
        .put("durationMs", durationMs)
        .put("color", color.json())
        .put("endColor", endColor.json())
        .put("brightness", brightness)
        .put("effect", effect.name)
        .put("periodMs", periodMs)
        .put("phaseMs", phaseMs)
        .put("effectDurationMs", effectDurationMs)
        .put("minimumBrightness", minimumBrightness)
        .put("fadeCycleMs", fadeCycleMs)
        .put("transitionInMs", transitionInMs)
        .put("colorPaletteID", colorPaletteID)
        .put("endColorPaletteID", endColorPaletteID)
        .put("manuallyEdited", manuallyEdited)

    companion object {
        // Both colours go through StudioColor.read, and the effect name must match an entry
        // exactly, else invalidProgram() is reached; phaseMs falls back to 0 when absent, whereas
        // periodMs and effectDurationMs are required.
        @Throws(JSONException::class)
        fun read(j: JSONObject): StudioClip = StudioClip(
            id = j.string("id"),
            startMs = j.integer("startMs"),
            durationMs = j.integer("durationMs"),
            color = StudioColor.read(j.getJSONObject("color")),
            endColor = StudioColor.read(j.getJSONObject("endColor")),
            brightness = j.decimal("brightness"),
            effect = StudioEffect.entries.firstOrNull { it.name == j.string("effect") } ?: invalidProgram(),
            periodMs = j.integer("periodMs"),
            phaseMs = j.optionalInt("phaseMs") ?: 0,
            effectDurationMs = j.integer("effectDurationMs"),
            minimumBrightness = j.optionalDouble("minimumBrightness"),
            fadeCycleMs = j.optionalInt("fadeCycleMs"),
            transitionInMs = j.optionalInt("transitionInMs"),
            colorPaletteID = j.optionalString("colorPaletteID"),
            endColorPaletteID = j.optionalString("endColorPaletteID"),
            manuallyEdited = if (j.isNull("manuallyEdited")) {
                null
            } else {
                // isNull is true for both a missing key and JSON null, so only a present
                // non-Boolean value reaches invalidProgram().
                j.opt("manuallyEdited") as? Boolean ?: invalidProgram()
            }
        )
    }
}
