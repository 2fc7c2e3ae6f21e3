/*
 * Keeps saved light favourites as a JSON array in SharedPreferences, newest first, with at most
 * one record per id. It also holds a single pending favourite: pending() stores it and consume()
 * hands it back once. On construction it imports the old store's last effect one time. Every write
 * is committed synchronously and checked, so a failed write surfaces as an exception.
 */
package com.belnefen.lightcontrol

import android.content.Context
import android.content.SharedPreferences
import com.belnefen.lightcontrol.protocol.LightRgbColor
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class LightFavoriteStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("belnefen_light_favorites_v2", Context.MODE_PRIVATE)

    init {
        // One-time import of the last effect saved by the old store; on failure it is retried next time.
        if (!prefs.getBoolean("legacy_imported", false)) {
            runCatching {
                val legacy = context.getSharedPreferences("light_effect_favorites", Context.MODE_PRIVATE)
                legacy.getString("last_effect", null)?.let { raw ->
                    val parts = raw.split('|')
                    // The legacy value needs four '|'-separated fields: colour name, effect name,
                    // brightness and speed. Fewer fields make require throw, so nothing is
                    // imported.
                    require(parts.size >= 4)
                    val color: LightRgbColor = lightColorForName(parts[0]).clamped()
                    add(
                        SavedLightFavorite(
                            id = "legacy-last-effect",
                            title = "旧版 · ${parts[0]} · ${parts[1]}",
                            mode = "旧版未记录模式",
                            effectName = parts[1],
                            effectKind = effectKeyForName(parts[1]),
                            colorHex = "#%02X%02X%02X".format(color.red, color.green, color.blue),
                            brightness = parts[2].toInt().coerceIn(0, 100),
                            speed = parts[3].toInt().coerceIn(1, 100),
                            createdAt = legacy.getLong("saved_at", 0L),
                        )
                    )
                }
                // The flag is set only inside runCatching after the import succeeded, so a legacy
                // value that fails to parse leaves the flag unset.
                prefs.edit().putBoolean("legacy_imported", true).commit()
            }
        }
    }

    /**
     * Any parse failure is rethrown as IllegalStateException, and the stored string stays
     * untouched.
     */
    fun load(): List<SavedLightFavorite> = try {
        val array = JSONArray(prefs.getString("records", "[]"))
        (0 until array.length()).map { SavedLightFavorite.read(array.getJSONObject(it)) }
    } catch (error: Exception) {
        throw IllegalStateException("本机收藏读取失败，原记录已保留，请重试。", error)
    }

    @Throws(JSONException::class)
    fun add(favorite: SavedLightFavorite) {
        // Validate through the same explicit reader before it becomes part of the local record set.
        SavedLightFavorite.read(favorite.json())
        // The new favourite goes first and any record with the same id is dropped, so saving an
        // existing id moves it to the front instead of duplicating it.
        val next = listOf(favorite) + load().filterNot { it.id == favorite.id }
        val array = JSONArray(next.map(SavedLightFavorite::json))
        // commit() returns false when the write fails, and check then throws.
        check(prefs.edit().putString("records", array.toString()).commit()) { "灯效收藏尚未保存，请重试" }
    }

    @Throws(JSONException::class)
    fun pending(favorite: SavedLightFavorite) {
        SavedLightFavorite.read(favorite.json())
        // There is only one pending slot, so each call replaces the previous pending favourite.
        check(prefs.edit().putString("pending", favorite.json().toString()).commit()) { "待应用参数尚未保存" }
    }

    fun consume(): SavedLightFavorite? {
        val raw = prefs.getString("pending", null) ?: return null
        val favorite = try {
            SavedLightFavorite.read(JSONObject(raw))
        } catch (error: Exception) {
            throw IllegalStateException("待应用灯效读取失败，原记录已保留。", error)
        }
        // The record is removed only after it parsed, so an unreadable record survives. It is
        // returned only once the removal is committed.
        check(prefs.edit().remove("pending").commit()) { "收藏读取未完成，请重试" }
        return favorite
    }
}
