/*
 * Stand-in for the protocol API's catalog service (can't be had here): it keeps a catalog of
 * protocol packages and light effects in memory, published by the tests through
 * Backend.protocolCatalog, and answers the app's sync from the revision and checksums it sends:
 * nothing but noChange when the revision matches, else the changed packages, the effects and the
 * removed keys. Signed-out callers get needLogin.
 */
package com.belnefen.lightcontrol.stubs

import com.belnefen.lightcontrol.stubs.Backend.Companion.ok
import java.util.WeakHashMap
import org.json.JSONArray
import org.json.JSONObject

class ProtocolCatalog {
    var revision = 1
        private set
    val protocols = linkedMapOf<String, JSONObject>()
    val effects = linkedMapOf<String, JSONObject>()
    val removed = mutableSetOf<String>()

    /** Publishes one protocol package (with its "key" and "checksum") or light effect (with its "id"). */
    fun publish(entry: JSONObject) {
        if (entry.has("key")) {
            protocols[entry.getString("key")] = entry
            removed -= entry.getString("key")
        } else {
            effects[entry.getString("id")] = entry
        }
        revision++
    }

    fun remove(key: String) {
        protocols.remove(key)
        removed += key
        revision++
    }

    /** "a:1,b:2" as the app sends it. */
    fun answer(have: String?): JSONObject {
        val known = have.orEmpty().split(',').filter { ':' in it }.associate { it.substringBefore(':') to it.substringAfter(':') }
        if (known["catalog"] == revision.toString()) return JSONObject().put("revision", "$revision").put("noChange", true)
        val changed = protocols.values.filter { known[it.getString("key")] != it.optString("checksum") }
        val gone = removed.filter { it in known }
        return JSONObject().put("revision", "$revision").put("noChange", changed.isEmpty() && gone.isEmpty() && effects.isEmpty())
            .put("protocolPackages", JSONArray(changed)).put("effects", JSONArray(effects.values))
            .put("protocolTombstones", JSONArray(gone))
    }
}

private val catalogsOf = WeakHashMap<Backend, ProtocolCatalog>()

val Backend.protocolCatalog: ProtocolCatalog get() = synchronized(catalogsOf) { catalogsOf.getOrPut(this) { ProtocolCatalog() } }

private const val P = "/3/api/v1"

fun Backend.protocolCatalogRoutes() {
    val catalog = protocolCatalog
    val sessions = accounts.sessions

    fun signedIn(call: Backend.Call) = call.token?.let { sessions[it] } != null

    route("GET", "$P/(protocol-sync|protocol-catalog/delta)") { call ->
        if (!signedIn(call)) ok(JSONObject().put("needLogin", true)) else ok(catalog.answer(call.query("have")))
    }
    route("GET", "$P/protocol-catalog") { call ->
        if (!signedIn(call)) ok(JSONObject().put("needLogin", true)) else ok(catalog.answer(null))
    }
    route("GET", "$P/protocol-catalog/manifest") { _ ->
        ok(JSONObject().put("revision", "${catalog.revision}").put("catalogPath", "protocol-catalog").put("deltaPath", "protocol-catalog/delta"))
    }
}
