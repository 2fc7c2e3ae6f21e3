/*
 * Persists one encoded catalog in private SharedPreferences under a single key, converting both
 * ways through LightProtocolCatalogCacheCodec.
 */
package com.belnefen.lightcontrol.protocol

import android.content.Context
import android.content.SharedPreferences

class LightProtocolCatalogStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("public_protocol_catalog_v1", Context.MODE_PRIVATE)

    fun load(): LightProtocolCatalog? {
        val raw = prefs.getString(KEY_CATALOG, null) ?: return null
        return LightProtocolCatalogCacheCodec.decode(raw)
    }

    fun save(catalog: LightProtocolCatalog): Boolean {
        val raw = LightProtocolCatalogCacheCodec.encode(catalog) ?: return false
        // commit writes synchronously and reports success; a failed encode returns false without
        // touching the stored value.
        return prefs.edit().putString(KEY_CATALOG, raw).commit()
    }

    private companion object {
        const val KEY_CATALOG = "catalog"
    }
}
