/*
 * Keeps the remembered devices, keyed by address, as one JSON array in private shared preferences
 * and mirrors that list in a state flow that callers observe. Each mutator builds a new list from
 * the current flow value and hands it to save. Save commits synchronously and only then updates
 * the flow, so the flow never shows a list that failed to persist. On construction and after each
 * connection, it tries once to move an older single-image preference onto the lone remembered
 * device.
 */
package com.belnefen.lightcontrol.devices

import android.content.Context
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.net.Uri
import com.belnefen.lightcontrol.ui.screens.home.HomeBackgroundAsset
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

class DeviceLocalStore(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = context.getSharedPreferences("belnefen_device_history_v2", Context.MODE_PRIVATE)
    private val legacyImagePrefs = context.getSharedPreferences("belnefen_light_device_image", Context.MODE_PRIVATE)
    /**
     * Property initializers and the init block run in textual order, so state is already loaded
     * from preferences when migrateLegacyArtwork reads it.
     */
    private val state = MutableStateFlow(read())
    val records = state.asStateFlow()

    init {
        migrateLegacyArtwork()
    }

    // Moves the old single-device image into the only remembered device, if it still decodes.
    private fun migrateLegacyArtwork() {
        // Runs only when exactly one device is remembered. It is skipped if that device already
        // has an avatar or any migration marker exists, and avatar() writes that marker on every
        // call.
        val single = state.value.singleOrNull() ?: return
        val legacy = legacyImagePrefs.getString("device_image_uri", null) ?: return
        if (single.avatarUri != null || legacyImagePrefs.contains("migrated_device")) return
        // Decoding only the bounds reads the image header. Positive dimensions mean the URI still
        // opens; a null stream or any exception counts as unreadable.
        val readable = runCatching {
            appContext.contentResolver.openInputStream(Uri.parse(legacy))?.use {
                val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeStream(it, null, options)
                options.outWidth > 0 && options.outHeight > 0
            }
        }.getOrDefault(false) == true
        if (readable) avatar(single.address, HomeBackgroundAsset(legacy))
    }

    /**
     * Any malformed JSON or missing required key empties the whole list. Blank addresses are
     * dropped, and for duplicate addresses the first entry wins.
     */
    private fun read(): List<RememberedDevice> = runCatching {
        val arr = JSONArray(prefs.getString("records", "[]"))
        (0 until arr.length()).map { arr.getJSONObject(it) }.map {
            RememberedDevice(
                it.getString("address"), it.getString("name"), it.getString("profile"),
                it.getLong("connectedAt"), it.optString("avatar").ifBlank { null },
                it.optDouble("zoom", 1.0).toFloat(), it.optDouble("x", 0.0).toFloat(),
                it.optDouble("y", 0.0).toFloat(), it.optBoolean("verifiedA3", false),
                it.optString("broadcastName").ifBlank { null }, it.optBoolean("customName", false)
            )
        }.filter { it.address.isNotBlank() }.distinctBy { it.address }
    }.getOrDefault(emptyList())

    /**
     * Null strings are written as empty text, which read turns back into null through ifBlank.
     */
    private fun save(records: List<RememberedDevice>) {
        val arr = JSONArray(records.map {
            JSONObject().put("address", it.address).put("name", it.name).put("profile", it.profileKey)
                .put("connectedAt", it.lastConnected).put("avatar", it.avatarUri ?: "").put("zoom", it.avatarZoom)
                .put("x", it.avatarX).put("y", it.avatarY).put("verifiedA3", it.verifiedA3)
                .put("broadcastName", it.broadcastName ?: "").put("customName", it.customName)
        })
        val committed = prefs.edit().putString("records", arr.toString()).commit()
        // A failed commit throws IllegalStateException before the flow changes, so memory and disk
        // stay in step.
        check(committed) { "设备记录保存失败" }
        state.value = records
    }

    /**
     * An existing record keeps its name, avatar and customName. verifiedA3 never reverts to false,
     * and broadcastName changes only on a verified call: old (true, "X") plus a call with false
     * and "Y" stays (true, "X").
     */
    fun connected(address: String, name: String, profile: String, verifiedA3: Boolean = false) {
        val old = state.value.firstOrNull { it.address == address }
        val newRecord = (old?.copy(
            profileKey = profile,
            lastConnected = System.currentTimeMillis(),
            verifiedA3 = verifiedA3 || old.verifiedA3,
            broadcastName = if (verifiedA3) name else old.broadcastName
        ) ?: RememberedDevice(
            address, name, profile, System.currentTimeMillis(), verifiedA3 = verifiedA3, broadcastName = if (verifiedA3) name else null
        ))
        // The connected device moves to the front and the list is cut to 100, dropping entries
        // from the end.
        save((listOf(newRecord) + state.value.filterNot { it.address == address }).take(100))
        // Rechecked because the store may only now hold exactly one device.
        migrateLegacyArtwork()
    }
    fun confirmA3(address: String, broadcastName: String) {
        val old = state.value.firstOrNull { it.address == address } ?: return
        // An unknown address, or an unchanged verified name, skips the write.
        if (old.verifiedA3 && old.broadcastName == broadcastName) return
        save(state.value.map { if (it.address == address) it.copy(verifiedA3 = true, broadcastName = broadcastName) else it })
    }
    fun rename(address: String, name: String) {
        // A blank name throws IllegalArgumentException. Otherwise the name is trimmed, cut to 32
        // characters and marked as custom.
        require(name.trim().isNotEmpty())
        save(state.value.map { if (it.address == address) it.copy(name = name.trim().take(32), customName = true) else it })
    }
    /**
     * A null asset clears the image and resets zoom to 1 and offsets to 0.
     */
    fun avatar(address: String, asset: HomeBackgroundAsset?) {
        save(state.value.map {
            if (it.address == address) it.copy(
                avatarUri = asset?.uri, avatarZoom = asset?.zoom ?: 1f, avatarX = asset?.x ?: 0f, avatarY = asset?.y ?: 0f
            ) else it
        })
        // Storing any address here permanently stops migrateLegacyArtwork.
        legacyImagePrefs.edit().putString("migrated_device", address).apply()
    }
    /**
     * An unknown address still rewrites the unchanged list.
     */
    fun remove(address: String) = save(state.value.filterNot { it.address == address })
}
