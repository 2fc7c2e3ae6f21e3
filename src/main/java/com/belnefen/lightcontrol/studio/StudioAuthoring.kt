/*
 * Edits a StudioProgram's JSON: it parses duration and transition inputs, adds and removes marker
 * edits, works out a color palette, and edits, recolors and pastes clips. Each edit returns the
 * program built by p.changed. Before a color edit, bindLegacy gives a program without a stored
 * palette one built from its clip colors, so editClip and replaceColor can follow palette ids. The
 * flag "protectEditedClips" defaults to true and shields manually edited clips.
 */
package com.belnefen.lightcontrol.studio

import org.json.JSONObject
import java.util.UUID

object StudioAuthoring {
    /**
     * Accepts a comma as the decimal separator and clamps the value to 0.1–3600 seconds before
     * converting it to milliseconds, so "2,5" gives 2500. Text that is not a number, NaN or
     * infinite gives null.
     */
    fun durationInputMs(text: String): Int? = text.trim().replace(',', '.').toDoubleOrNull()
        ?.takeIf { !it.isInfinite() && !it.isNaN() }
        ?.coerceIn(0.1, 3_600.0)
        ?.times(1_000)?.toInt()

    /**
     * Rounds to a step of 50 ms, or of maximumMs if that is smaller. For example, 137 with a
     * maximum of 1000 gives 137/50 = 2.74, which rounds to 3 and then 150.
     */
    fun transitionInputMs(value: Float, maximumMs: Int): Int {
        if (maximumMs <= 0) return 0
        val increment = minOf(50, maximumMs)
        val rounded = (kotlin.math.round(value / increment) * increment).toInt()
        return rounded.coerceIn(0, maximumMs)
    }

    fun putMarker(p: StudioProgram, marker: JSONObject): StudioProgram =
        p.changed { json ->
            val markers = json.optJSONArray("markerEdits")?.objects().orEmpty()
                .filterNot { it.string("id") == marker.string("id") }
            // Any edit with the same id is dropped first, so each id appears only once. The time
            // is clamped to 0..durationMs-1, which needs a program duration of at least 1 ms.
            json.put("markerEdits", jsonArray(markers + marker.cloneJson().put(
                "timeMs", marker.integer("timeMs").coerceIn(0, p.durationMs - 1)
            )))
        }

    fun restoreMarker(p: StudioProgram, id: String): StudioProgram =
        p.changed { json ->
            val markers = json.optJSONArray("markerEdits")?.objects().orEmpty()
                .filterNot { it.string("id") == id }
            // Removing the edit for this id leaves no override for that marker.
            json.put("markerEdits", jsonArray(markers))
        }

    fun newMarker(time: Int, kind: String = "manual"): JSONObject =
        JSONObject().put("id", UUID.randomUUID().toString()).put("timeMs", time)
            .put("kind", kind).put("source", "manual").put("hidden", false)

    /**
     * With a stored palette, only entries used by some clip's start or end id are returned, in
     * stored order. Otherwise the distinct colors of clips with brightness above 0 are named
     * "legacy-0", "legacy-1" and so on, in order of first use.
     */
    fun palette(p: StudioProgram): List<Pair<String, StudioColor>> {
        val stored = p.json().optJSONArray("colorPalette")
        if (stored != null) {
            val used = p.clips.flatMap { listOfNotNull(it.colorPaletteID, it.endColorPaletteID) }.toSet()
            return stored.objects().filter { it.string("id") in used }
                .map { it.string("id") to StudioColor.read(it.getJSONObject("color")) }
        }
        return p.clips.filter { it.brightness > 0 }
            .flatMap { listOf(it.color, it.endColor) }
            .distinct().mapIndexed { index, color -> "legacy-$index" to color }
    }

    // Programs without a stored palette get one built from their clip colors, and the clips are linked to it.
    private fun bindLegacy(p: StudioProgram): StudioProgram {
        if (!p.json().isNull("colorPalette")) return p
        val colors = palette(p)
        // Clips with brightness 0 whose colors are not in the palette get null ids here.
        val lookup = colors.associate { it.second to it.first }
        return p.changed { json ->
            json.put("colorPalette", jsonArray(colors.map {
                JSONObject().put("id", it.first).put("color", it.second.json())
            }))
            json.put("clips", jsonArray(p.clips.map {
                it.copy(
                    colorPaletteID = lookup[it.color],
                    endColorPaletteID = lookup[it.endColor]
                ).json()
            }))
        }
    }

    fun editClip(p: StudioProgram, clip: StudioClip, scope: StudioRange): StudioProgram {
        val original = p.clips.firstOrNull { it.id == clip.id }
        // A clip missing from p has a null original, so it is placed unchanged.
        val colorChanged = original != null &&
            (clip.color != original.color || clip.endColor != original.endColor)
        var source = if (colorChanged) bindLegacy(p) else p
        val edited = if (colorChanged && original != null) {
            val bound = source.clips.first { it.id == clip.id }
            // If only endColor changed, colorPaletteID keeps its binding and endColorPaletteID
            // becomes null, so a later replaceColor leaves the new color alone.
            clip.copy(
                colorPaletteID = if (clip.color == original.color) bound.colorPaletteID else null,
                endColorPaletteID = if (clip.endColor == original.endColor) bound.endColorPaletteID else null
            )
        } else clip
        return StudioEditingScope.place(source, edited, scope)
    }

    fun replaceColor(p: StudioProgram, id: String, color: StudioColor): StudioProgram {
        val source = bindLegacy(p)
        val entries = source.json().getJSONArray("colorPalette").objects()
        require(entries.any { it.string("id") == id }) { "此颜色已不在当前节目中。" }
        // This check reads the flag from p. bindLegacy rewrites only the palette and clips, so the
        // flag has the same value in source.
        require(
            !p.json().optBoolean("protectEditedClips", true) ||
                source.clips.none { it.manuallyEdited == true && (it.colorPaletteID == id || it.endColorPaletteID == id) }
        ) { "此颜色用于受保护片段，请先关闭编辑保护再整体替换。" }
        return source.changed { json ->
            json.put("colorPalette", jsonArray(entries.map {
                if (it.string("id") == id) it.cloneJson().put("color", color.json()) else it
            }))
            // Every clip side linked to this id takes the new color, so the palette and the clips
            // stay consistent.
            json.put("clips", jsonArray(source.clips.map { clip ->
                clip.copy(
                    color = if (clip.colorPaletteID == id) color else clip.color,
                    endColor = if (clip.endColorPaletteID == id) color else clip.endColor
                ).json()
            }))
        }
    }

    fun paste(p: StudioProgram, copied: StudioClip, time: Int): StudioProgram {
        if (time !in 0 until p.durationMs) return p
        // The paste is cut to fit the program. With a duration of 10000, a time of 9000 and a
        // copied clip of 3000, the result is 1000. The palette links are cleared.
        val pasted = copied.copy(
            id = UUID.randomUUID().toString(),
            startMs = time,
            durationMs = minOf(copied.durationMs, p.durationMs - time),
            colorPaletteID = null,
            endColorPaletteID = null,
            manuallyEdited = true
        )
        var result = StudioEditing.place(p, pasted)
        // Protected clips are placed back on top so the pasted clip cannot overwrite them.
        if (p.json().optBoolean("protectEditedClips", true)) {
            p.clips.filter { it.manuallyEdited == true }.forEach {
                result = StudioEditing.place(result, it)
            }
        }
        return result
    }
}
