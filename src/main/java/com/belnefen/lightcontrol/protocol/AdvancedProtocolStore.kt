/*
 * Keeps raw catalog text in private preferences and parses it on load. Save parses first and
 * rejects a catalog that is empty or has an operational protocol without a profile. It then
 * commits synchronously and throws if that fails.
 */
package com.belnefen.lightcontrol.protocol

import android.content.Context

class AdvancedProtocolStore(context:Context){
  private val prefs=context.getSharedPreferences("advanced_protocol_catalog_v1",Context.MODE_PRIVATE)
  fun load()=prefs.getString("catalog",null)?.let{LightProtocolCatalogParser.catalog(it,"advanced-private",false)}
  fun save(raw:String):LightProtocolCatalog{
    val parsed=requireNotNull(LightProtocolCatalogParser.catalog(raw,"advanced-private",false))
    require(parsed.protocols.isNotEmpty()&&parsed.protocols.none{it.status.isOperational&&it.profile==null})
    check(prefs.edit().putString("catalog",raw).commit()){"协议保存失败，请重试。"}
    return parsed
  }
}
