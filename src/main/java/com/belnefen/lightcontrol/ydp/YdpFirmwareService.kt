/*
 * Looks up firmware for a device over HTTPS: it fetches a vendor catalog, picks the single series
 * whose prefixes match the device's Bluetooth name, model and serial, then reads that series'
 * pinned manifest into a list of releases. Every network read goes through fetch, which accepts
 * only hosts passing trusted, follows a few redirects by hand, caps the body size and stops after
 * 120 seconds or on interruption. availability and check both start from resolveSeries; download
 * and plan take the releases check returned.
 */
package com.belnefen.lightcontrol.ydp

import com.belnefen.lightcontrol.network.ApiConfig
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import org.json.JSONObject

class YdpFirmwareService {
    /**
     * Only these model strings, compared after trimming and upper-casing, can receive releases in
     * check.
     */
    private val supportedModels = setOf("YG-CIU32-ESP32", "WSL-CIU32")
    private val catalogURL = "https://api.lightvendor.example/2/api/v1/firmware/catalog"

    /**
     * A missing or non-numeric value throws IllegalStateException, and a fractional or
     * out-of-range one throws IllegalArgumentException. For example 3.0 with range 1..5 gives 3,
     * while 3.5 or the string "3" is rejected.
     */
    private fun number(root: JSONObject, key: String, range: LongRange): Long {
        val value = root.opt(key)?.safeDouble()
            ?: throw IllegalStateException("固件服务字段不完整：$key")
        require(value % 1.0 == 0.0 && value.toLong() in range) { "固件服务字段无效：$key" }
        return value.toLong()
    }

    private fun Any.safeDouble() = (this as? Number)?.toDouble()
    /**
     * Accepts 1 to 80 characters: a letter or digit, then letters, digits, underscores or hyphens.
     */
    private fun id(raw: String) = raw.matches(Regex("[A-Za-z0-9][A-Za-z0-9_-]{0,79}"))

    /**
     * Port -1 means the URL names no port, so both an implicit and an explicit 443 pass;
     * credentials or a fragment make it fail.
     */
    private fun trusted(uri: URI) =
        uri.scheme == "https" &&
            uri.host in setOf("api.lightvendor.example", "lightvendor.example") &&
            uri.port in setOf(-1, 443) &&
            uri.userInfo == null &&
            uri.fragment == null

    /**
     * limit bounds both the declared Content-Length and the bytes actually read. runInterruptible
     * turns coroutine cancellation into a thread interrupt, which the interrupted-flag checks then
     * turn into a failure.
     */
    private suspend fun fetch(rawURL: String, limit: Int, sameOrigin: Boolean = true): ByteArray = runInterruptible(Dispatchers.IO) {
        val origin = URI(rawURL)
        require(trusted(origin)) { "固件下载地址不属于正式服务" }
        var candidate = origin
        // Start time of one 120-second budget shared by every redirect hop and the body read.
        val deadline = System.nanoTime()
        // Four passes allow three redirects; if the fourth response is still a redirect, the loop
        // ends and the error below is thrown.
        repeat(4) {
            check(!Thread.currentThread().isInterrupted) { "已取消" }
            check((System.nanoTime() - deadline) / 1_000_000_000 < 120) { "固件服务超时" }
            // The rules above apply to the given address; the server setting only relocates it.
            val connection = (URI(ApiConfig.url(candidate.toString())).toURL().openConnection() as HttpURLConnection).apply {
                connectTimeout = 30_000
                readTimeout = 30_000
                // Redirects are followed manually so each Location is checked before a request is
                // made to it.
                instanceFollowRedirects = false
                useCaches = false
                setRequestProperty("Cache-Control", "no-cache")
            }
            try {
                val status = connection.responseCode
                if (status in setOf(301, 302, 303, 307, 308)) {
                    val target = connection.getHeaderField("Location") ?: throw IllegalStateException("固件跳转地址缺失")
                    // A relative Location such as /files/a.bin resolves against the current hop,
                    // not the first address.
                    val resolved = candidate.resolve(target)
                    // When sameOrigin is set, redirects must keep scheme, host and effective port of the origin.
                    require(trusted(resolved) && (!sameOrigin ||
                        (resolved.scheme == origin.scheme && resolved.host == origin.host &&
                            (if (resolved.port == -1) 443 else resolved.port) == (if (origin.port == -1) 443 else origin.port)))) { "固件跳转地址不可信" }
                    candidate = resolved
                    return@repeat
                }
                check(status == 200) { "固件服务暂不可用（$status）" }
                // contentLengthLong is -1 when no length is sent, which passes here; the read loop
                // then enforces the limit.
                require(connection.contentLengthLong <= limit) { "固件数据超出限制" }
                return@runInterruptible connection.inputStream.use { stream ->
                    val data = ByteArrayOutputStream()
                    val buffer = ByteArray(8192)
                    while (true) {
                        check(!Thread.currentThread().isInterrupted)
                        check((System.nanoTime() - deadline) / 1_000_000_000 < 120) { "固件下载超时" }
                        val count = stream.read(buffer)
                        if (count < 0) break
                        // Checked before writing, so a body of exactly limit bytes is accepted and
                        // one byte more fails.
                        require(data.size() + count <= limit) { "固件数据超出限制" }
                        data.write(buffer, 0, count)
                    }
                    data.toByteArray()
                }
            } finally {
                // Runs for redirects and completed reads alike, so each hop's connection is
                // released before the next opens.
                connection.disconnect()
            }
        }
        throw IllegalStateException("固件跳转次数过多")
    }

    /**
     * Duplicate protocol keys anywhere, or duplicate series ids, long names, malformed prefixes or
     * oversize lists in the chosen protocol, abort the lookup before any matching.
     */
    private suspend fun resolveSeries(identity: YdpIdentity): JSONObject {
        require(id(identity.protocol)) { "设备协议尚未确认" }
        val envelope = JSONObject(fetch(catalogURL, 512 * 1024).toString(Charsets.UTF_8))
        // Only the boolean true passes; a string "true" fails.
        require(envelope.opt("ok") == true) { "固件目录未确认" }
        val catalog = envelope.getJSONObject("data")
        require(number(catalog, "schemaVersion", 1L..1L) == 1L)
        val protocolsJson = catalog.getJSONArray("protocols")
        require(protocolsJson.length() <= 256)
        val protocols = (0 until protocolsJson.length()).map { protocolsJson.getJSONObject(it) }
        require(protocols.map { it.getString("protocolKey") }.distinct().size == protocols.size) { "固件目录协议重复" }
        // A listed but disabled protocol fails with the same error as an absent one.
        val protocol = protocols.firstOrNull { it.getString("protocolKey") == identity.protocol && it.opt("enabled") == true }
            ?: throw IllegalStateException("当前协议尚未开放固件升级")
        val fallback = protocol.getJSONObject("defaultSeries")
        val variantsJson = protocol.getJSONArray("variants")
        require(variantsJson.length() <= 32)
        val variants = (0 until variantsJson.length()).map { variantsJson.getJSONObject(it) }
        val series = listOf(fallback) + variants
        require(series.map { it.getString("id") }.distinct().size == series.size)
        val groups = listOf("bluetoothNamePrefixes", "modelPrefixes", "serialPrefixes")
        // The match object and the array must exist even when empty; each entry must be non-blank,
        // at most 128 characters, without surrounding spaces or control characters.
        fun values(item: JSONObject, key: String): List<String> {
            val array = item.getJSONObject("match").getJSONArray(key)
            require(array.length() <= 16)
            return (0 until array.length()).map {
                array.getString(it).also { prefix -> require(prefix.isNotBlank() && prefix.length <= 128 && prefix == prefix.trim() && prefix.none(Char::isISOControl)) }
            }
        }
        series.forEach {
            require(id(it.getString("id")) && it.getString("name").length <= 100)
            groups.forEach { key -> values(it, key) }
        }
        // The default series carries no prefixes; every variant needs at least one.
        require(groups.all { values(fallback, it).isEmpty() })
        val variantMatches = variants.all { item -> groups.any { key -> values(item, key).isNotEmpty() } }
        require(variantMatches)
        // Same order as groups, so zip pairs the Bluetooth name, model and serial with their
        // prefix lists; both sides are upper-cased, making matching case-insensitive.
        val detected = listOf(identity.bluetoothName, identity.model, identity.serial).map { it.trim().uppercase() }
        // A variant matches when each of its lists is empty or has a prefix that starts the device
        // value. Example: modelPrefixes ["wsl"] only, model " wsl-ciu32" becomes WSL-CIU32 and
        // matches.
        val matched = variants.filter { item ->
            groups.zip(detected).all { (key, value) ->
                val prefixes = values(item, key)
                prefixes.isEmpty() || prefixes.any { value.startsWith(it.uppercase()) }
            }
        }
        // With no variants the default series is used; otherwise exactly one variant must match
        // and the default is never chosen.
        val selected = if (variants.isEmpty()) fallback else matched.singleOrNull()
            ?: throw IllegalArgumentException(if (matched.isEmpty()) "未匹配该设备系列" else "设备系列匹配不唯一")
        return selected
    }

    /**
     * Fetches no manifest; published needs a non-blank string manifestURL, and transport is empty
     * when missing.
     */
    suspend fun availability(identity: YdpIdentity): DeviceFirmwareAvailability = resolveSeries(identity).let { series ->
        DeviceFirmwareAvailability(
            series = series.getString("name"),
            supported = series.opt("upgradeSupported") == true,
            published = !(series.opt("manifestURL") as? String).isNullOrBlank(),
            transport = series.optString("transport")
        )
    }

    /**
     * The manifest URL must equal the exact path built from the protocol key and series id before
     * anything is fetched from it.
     */
    suspend fun check(identity: YdpIdentity): List<YdpRelease> {
        require(identity.model.isNotBlank() && identity.serial.isNotBlank()) { "请先读取设备完整身份" }
        val series = resolveSeries(identity)
        check(series.opt("upgradeSupported") == true) { "该设备系列暂不支持固件升级" }
        val manifestURL = series.getString("manifestURL").also { check(it.isNotEmpty()) { "该设备系列尚未发布固件" } }
        check(identity.protocol == "belnefen_ydp" && series.getString("transport") == "ydp-secure-v1") { "当前升级传输方式不受支持" }
        val pinned = URI(manifestURL)
        require(trusted(pinned) && pinned.port == -1 && pinned.query == null && pinned.rawPath ==
            "/light-console/firmware/protocols/${identity.protocol}/${series.getString("id")}/manifest.json") { "固件清单地址不可信" }
        val manifest = JSONObject(fetch(manifestURL, 64 * 1024).toString(Charsets.UTF_8))
        require(number(manifest, "schemaVersion", 1L..1L) == 1L && number(manifest, "protocol", 1L..1L) == 1L)
        val manifestModel = manifest.optString("model").trim().uppercase()
        val detectedModel = identity.model.trim().uppercase()
        require(manifestModel == detectedModel && detectedModel in supportedModels) { "设备型号与固件不匹配" }
        // The manifest must cover the whole series: a deviceSerial key is allowed only when null.
        require((!manifest.has("deviceSerial") || manifest.isNull("deviceSerial")) &&
            manifest.opt("protocolKey") == identity.protocol &&
            manifest.opt("seriesId") == series.getString("id")) { "固件清单身份不匹配" }
        val array = manifest.getJSONArray("releases")
        // At most two releases, and the check after the map allows one per target.
        require(array.length() <= 2)
        return (0 until array.length()).map {
            val item = array.getJSONObject(it)
            val target = YdpFirmwareTarget.entries.firstOrNull { target -> target.wire == item.getString("target") }
                ?: throw IllegalStateException("固件目标不受支持")
            val sha256 = item.getString("sha256")
            require(sha256.matches(Regex("[a-fA-F0-9]{64}")))
            val notes = item.getString("notes")
            require(notes.length <= 4000)
            require(trusted(URI(item.getString("url")))) { "固件下载地址不可信" }
            YdpRelease(
                target = target,
                version = number(item, "version", 1L..0xFFFF_FFFFL),
                url = item.getString("url"),
                size = number(item, "size", 96L..2_097_152L).toInt(),
                sha256 = sha256,
                notes = notes
            )
        }.also { require(it.map(YdpRelease::target).distinct().size == it.size) { "固件目标重复" } }
    }

    /**
     * Passing false lets redirects change host as long as trusted accepts it; the body is capped
     * at the declared size.
     */
    suspend fun download(release: YdpRelease): YdpFirmwarePackage =
        YdpFirmwarePackage.validate(release, fetch(release.url, release.size, false))

    /**
     * esp_fw is parsed as the Bluetooth version and ciu_fw as the Main version; a Bluetooth
     * version of zero or unparsable throws.
     */
    fun plan(releases: List<YdpRelease>, device: JSONObject): List<YdpRelease> {
        val mainVersion = YdpFirmwarePackage.deviceVersion(device.optString("esp_fw"), YdpFirmwareTarget.Bluetooth)
        check(mainVersion != null && mainVersion > 0L) { "蓝牙版本尚未读取，请刷新状态" }
        val primaryVersion = YdpFirmwarePackage.deviceVersion(device.optString("ciu_fw"), YdpFirmwareTarget.Main)
            ?.takeIf { it > 0L }
        // Takes the first newer release in manifest order, not the highest version.
        val mainBinary = releases.firstOrNull { it.target == YdpFirmwareTarget.Bluetooth && it.version > mainVersion }
        // Without a Main version only a Bluetooth update can be planned, and having none throws.
        // Example: device Bluetooth 5 and Main 3 with releases Bluetooth 6 and Main 3 yields only
        // Bluetooth 6.
        if (primaryVersion == null) {
            return listOf(checkNotNull(mainBinary) { "主控版本尚未读取，请刷新状态" })
        }
        val primaryBinary = releases.firstOrNull { it.target == YdpFirmwareTarget.Main && it.version > primaryVersion }
        return listOfNotNull(mainBinary, primaryBinary)
    }
}
