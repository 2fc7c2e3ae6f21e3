/*
 * Models a saved light setting (mode, effect, colour, brightness, speed) that round-trips through
 * JSON. json() writes every property under its own name, and read() takes the same keys back, then
 * rejects out-of-range values. A companion list supplies four fixed recommended presets.
 */
package com.belnefen.lightcontrol

import org.json.JSONException
import org.json.JSONObject
import java.util.UUID

/**
 * The defaults give each instance a random UUID id and the current time. The constructor itself
 * does no range checks; only read() validates.
 */
data class SavedLightFavorite(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val mode: String,
    val effectName: String,
    val effectKind: String,
    val colorHex: String,
    val brightness: Int,
    val speed: Int,
    val createdAt: Long = System.currentTimeMillis()
) {
    companion object {
        /**
         * The ids and createdAt values 1 to 4 are fixed so these presets stay identical across
         * runs. Every mode string appears in read()'s allowed list, and all numbers fall within
         * its ranges.
         */
        val recommendations = listOf(
            SavedLightFavorite("recommend-purple-breath", "\u7d2b\u6d77\u547c\u5438", "\u7279\u6548", "\u547c\u5438", "effect-02", "#8B5CF6", 86, 42, 1L),
            SavedLightFavorite("recommend-pink-flash", "\u7c89\u767d\u95ea\u70c1", "\u7279\u6548", "\u95ea\u70c1", "flash", "#EC4899", 88, 58, 2L),
            SavedLightFavorite("recommend-galaxy", "\u661f\u6cb3\u6e10\u53d8", "\u7279\u6548", "\u661f\u6cb3", "effect-43", "#3B82F6", 78, 36, 3L),
            SavedLightFavorite("recommend-rhythm", "\u6e29\u67d4\u5f8b\u52a8", "\u5f8b\u52a8", "\u4eba\u58f0\u5f8b\u52a8", "rhythm", "#EC4899", 62, 48, 4L)
        )

        /**
         * A missing or mistyped key throws JSONException. require then throws
         * IllegalArgumentException unless colorHex is "#" plus six hex digits, brightness is
         * 0..100, speed is 1..100 and mode is one of four listed strings. So speed 0 fails, while
         * brightness 0 passes.
         */
        @Throws(JSONException::class)
        fun read(obj: JSONObject): SavedLightFavorite {
            return SavedLightFavorite(obj.getString("id"), obj.getString("title"), obj.getString("mode"), obj.getString("effectName"), obj.getString("effectKind"), obj.getString("colorHex"), obj.getInt("brightness"), obj.getInt("speed"), obj.getLong("createdAt")).also { parsed ->
                require(parsed.colorHex.matches(Regex("#[0-9a-fA-F]{6}")) && parsed.brightness in 0..100 && parsed.speed in 1..100 && parsed.mode in listOf("\u989c\u8272", "\u7279\u6548", "\u5f8b\u52a8", "\u65e7\u7248\u672a\u8bb0\u5f55\u6a21\u5f0f"))
            }
        }
    }

    val detail: String get() = "$colorHex \u00b7 \u4eae\u5ea6 $brightness% \u00b7 \u901f\u5ea6 $speed \u00b7 $mode"
    fun json(): JSONObject = JSONObject().put("id", id).put("title", title).put("mode", mode).put("effectName", effectName).put("effectKind", effectKind).put("colorHex", colorHex).put("brightness", brightness).put("speed", speed).put("createdAt", createdAt)
}
