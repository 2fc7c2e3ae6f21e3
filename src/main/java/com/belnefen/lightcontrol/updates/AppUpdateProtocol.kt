/*
 * Validates the JSON update manifest into an AppRelease and checks APK URLs and downloaded
 * archives against it. parse checks schema, channel and application id first, then bounds each
 * field, and passes the URL to requireApkUrl. Only after that does it compare version and SDK.
 * requireArchive runs later, once the package is downloaded, to bind its metadata and signers to
 * the release and the installed app.
 */
package com.belnefen.lightcontrol.updates

import java.net.URI
import java.time.Instant
import org.json.JSONObject

/** Narrow prefix policy: a trusted host alone is not permitted to serve arbitrary APK paths. */
object AppUpdateProtocol {
    const val MANIFEST_URL = "https://api.updates.example/app-updates/parity/latest.json"
    const val MAX_MANIFEST_BYTES = 64L * 1024
    /**
     * 512 MiB cap, used both by parse for sizeBytes and by AppUpdateTransfer before streaming.
     */
    const val MAX_APK_BYTES = 512L * 1024 * 1024

    /**
     * Maps an exact host to the raw path prefix its APKs must live under. A host not listed has no
     * entry, subdomains included.
     */
    private val releaseSources = mapOf(
        "api.updates.example" to "/app-updates/parity/releases/",
        "download.updates.example" to "/vendor-site/android-updates/parity/releases/",
        "updates.example" to "/vendor/android-updates/parity/releases/",
        "storage.updates.example" to "/vendor-site/android-updates/parity/releases/",
    )

    fun requireApkUrl(raw: String) {
        val uri = URI(raw)
        // An unknown host throws IllegalStateException from checkNotNull. Every other rejection
        // below throws IllegalArgumentException.
        val prefix = checkNotNull(releaseSources[uri.host]) { "更新包地址不受信任" }
        require(
            uri.scheme == "https" && uri.port == -1 && uri.rawUserInfo == null &&
                uri.rawQuery == null && uri.rawFragment == null &&
                uri.rawPath.startsWith(prefix) &&
                uri.normalize() == uri &&
                Regex("[A-Za-z0-9/_-]+\\.apk").matches(uri.rawPath.removePrefix(prefix))
        ) { "更新包地址不受信任" }
    }

    fun parse(json: String, applicationId: String, currentCode: Long, sdk: Int): AppRelease? {
        val manifest = JSONObject(json)
        require(
            manifest.readNumber("schemaVersion") == 1L &&
                manifest.readString("channel") == "parity" &&
                manifest.readString("applicationId") == applicationId
        ) { "更新信息不适用于当前应用" }
        val code = manifest.readNumber("versionCode")
        val minSdk = manifest.readNumber("minSdk")
        val size = manifest.readNumber("sizeBytes")
        // Keeping code and minSdk within Int range makes the later minSdk.toInt() lossless.
        require(code in 1L..Int.MAX_VALUE.toLong() && minSdk in 1L..Int.MAX_VALUE.toLong() && size in 1L..MAX_APK_BYTES) {
            "更新信息超出允许范围"
        }
        val name = manifest.readString("versionName").also {
            require(it.isNotBlank() && it.length <= 80) { "更新版本名称无效" }
        }
        val apkUrl = manifest.readString("apkUrl").also(::requireApkUrl)
        val sha = manifest.readString("sha256").also {
            require(Regex("[0-9a-f]{64}").matches(it)) { "更新校验信息无效" }
        }
        // Instant.parse only validates the timestamp; the raw string is what gets stored.
        val publishedAt = manifest.readString("publishedAt").also(Instant::parse)
        val notes = manifest.getJSONArray("releaseNotes")
        require(notes.length() <= 50) { "更新说明过长" }
        val notesList = buildList {
            for (index in 0 until notes.length()) {
                // A number or JSON null in the array raises IllegalStateException via error.
                val line = notes.get(index) as? String ?: error("更新说明格式无效")
                require(line.length <= 2000) { "更新说明过长" }
                add(line)
            }
        }
        // Every field is validated before this point, so a malformed manifest throws even when no
        // newer version exists. The SDK check comes after, so an older release never fails on it.
        if (code <= currentCode) return null
        require(minSdk <= sdk) { "新版本需要更高版本的 Android，当前设备暂不支持" }
        return AppRelease(applicationId, code, name, minSdk.toInt(), apkUrl, size, sha, publishedAt, notesList)
    }

    /**
     * Only Int or Long pass: 1.0 parses as Double and is rejected. A missing key throws
     * JSONException from get.
     */
    private fun JSONObject.readNumber(key: String): Long = when (val value = get(key)) {
        is Int, is Long -> (value as Number).toLong()
        else -> throw IllegalArgumentException("更新信息中的 $key 无效")
    }

    /**
     * JSON null arrives as JSONObject.NULL rather than a String, so it is rejected too.
     */
    private fun JSONObject.readString(key: String): String = get(key) as? String
        ?: throw IllegalArgumentException("更新信息格式无效")

    /** Bind the downloaded archive to both the manifest and the installed application. */
    fun requireArchive(
        release: AppRelease,
        packageName: String,
        code: Long,
        minSdk: Int,
        sdk: Int,
        signers: Set<String>,
        currentSigners: Set<String>,
    ) {
        require(packageName == release.applicationId && code == release.versionCode) { "安装包身份或版本不匹配" }
        // The archive's minSdk must equal the manifest's exactly, not just be lower.
        require(minSdk == release.minSdk && minSdk <= sdk) { "安装包不兼容当前设备" }
        // Without the emptiness check, an empty signers set would equal an empty currentSigners
        // set.
        require(currentSigners.isNotEmpty() && signers == currentSigners) { "安装包签名与当前应用不一致" }
    }
}
