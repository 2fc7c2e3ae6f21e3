/*
 * Stand-in for the YDP firmware catalog, part of the backend stand-in (Backend.kt): the catalog of
 * device series, the manifest of the one series it offers, and the firmware files the manifest
 * names. A test publishes a release by target and version; the file is then built here in the
 * package format the app validates (header, size, version) and listed with its real size and
 * SHA-256.
 */
package com.belnefen.lightcontrol.stubs

import java.security.MessageDigest
import java.util.WeakHashMap
import okio.Buffer
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

class YdpFirmwareCatalog {
    /** Published packages by target wire name ("ESP32-C3", "CIU32D655-SECURE"). */
    val packages = linkedMapOf<String, Pair<Long, ByteArray>>()
    var upgradeSupported = true

    /** Publishes a package for the target at the version. */
    fun publish(target: String, version: Long) {
        packages[target] = version to build(target, version)
    }

    /** A package in the device's format: a 64-byte header, the image and, for the main controller, one 16-byte entry a 512-byte page. */
    private fun build(target: String, version: Long): ByteArray {
        val main = target != "ESP32-C3"
        val dataLength = if (main) 600 else 64
        val blocks = (dataLength + 511) / 512
        val bytes = ByteArray(0x40 + dataLength + if (main) blocks * 16 else 0) { (it * 31 + 7).toByte() }
        val magic = if (main) byteArrayOf(0x59, 0x47, 0x46, 0x32, 0x02, 0x02) else byteArrayOf(0x59, 0x47, 0x46, 0x31, 0x01, 0x01)
        magic.copyInto(bytes)
        fun put(offset: Int, value: Long, size: Int) = repeat(size) { bytes[offset + it] = (value ushr (it * 8)).toByte() }
        put(6, 0x40, 2); put(8, dataLength.toLong(), 4); put(12, version, 4)
        if (main) { put(40, 512, 2); put(42, blocks.toLong(), 2) }
        return bytes
    }

    fun catalog(): MockResponse = Backend.ok(JSONObject().put("schemaVersion", 1).put("protocols", JSONArray().put(
        JSONObject().put("protocolKey", PROTOCOL).put("enabled", true).put("variants", JSONArray())
            .put("defaultSeries", JSONObject().put("id", SERIES).put("name", "夭光应援棒")
                .put("match", JSONObject().put("bluetoothNamePrefixes", JSONArray()).put("modelPrefixes", JSONArray()).put("serialPrefixes", JSONArray()))
                .put("upgradeSupported", upgradeSupported).put("transport", "ydp-secure-v1")
                .put("manifestURL", "$HOST/light-console/firmware/protocols/$PROTOCOL/$SERIES/manifest.json")),
    )))

    fun manifest(): MockResponse = Backend.json(JSONObject().put("schemaVersion", 1).put("protocol", 1)
        .put("model", "YG-CIU32-ESP32").put("protocolKey", PROTOCOL).put("seriesId", SERIES)
        .put("releases", JSONArray(packages.map { (target, release) ->
            JSONObject().put("target", target).put("version", release.first).put("size", release.second.size)
                .put("sha256", MessageDigest.getInstance("SHA-256").digest(release.second).joinToString("") { "%02x".format(it) })
                .put("url", "$HOST/light-console/firmware/files/${file(target, release.first)}")
                .put("notes", "版本 ${release.first}")
        })))

    fun download(name: String): MockResponse {
        val bytes = packages.entries.firstOrNull { file(it.key, it.value.first) == name }?.value?.second
            ?: return Backend.error(404, "NOT_FOUND", "no firmware $name")
        return MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(Buffer().write(bytes))
    }

    private fun file(target: String, version: Long) = "$target-$version.bin"

    companion object {
        const val HOST = "https://api.lightvendor.example"
        const val PROTOCOL = "belnefen_ydp"
        const val SERIES = "ydp-default"
    }
}

private val ydpCatalogsOf = WeakHashMap<Backend, YdpFirmwareCatalog>()

val Backend.ydpFirmware: YdpFirmwareCatalog get() = synchronized(ydpCatalogsOf) { ydpCatalogsOf.getOrPut(this) { YdpFirmwareCatalog() } }

fun Backend.ydpRoutes() {
    route("GET", "/2/api/v1/firmware/catalog") { ydpFirmware.catalog() }
    route("GET", "/light-console/firmware/protocols/belnefen_ydp/ydp-default/manifest.json") { ydpFirmware.manifest() }
    route("GET", "/light-console/firmware/files/([A-Za-z0-9.-]+)") { ydpFirmware.download(it.groups[0]) }
}
