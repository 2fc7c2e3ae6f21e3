/*
 * Stand-in for the app-update server, part of the backend stand-in (Backend.kt): it answers the
 * release manifest in the form AppUpdateProtocol.parse reads and serves the APK file it names.
 * The APK is a real package of this application at the published version, built with Debian's
 * aapt (the build's own tool) and signed with APK Signature Scheme v2 under a key made here; the
 * manifest carries the file's real size and SHA-256. A test may make downloads fail on the wire
 * (dropDownloads), hand out damaged bytes (corruptDownloads) or publish the package unsigned.
 */
package com.belnefen.lightcontrol.stubs

import com.android.apksig.ApkSigner
import com.android.apksig.KeyConfig
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import java.time.Instant
import java.util.WeakHashMap
import kotlin.random.Random
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class UpdateServer {
    /** The published release's version code; none is published until a test sets one. */
    var versionCode: Long? = null
    var dropDownloads = false
    var corruptDownloads = false
    var unsigned = false

    fun manifest(): MockResponse {
        val versionCode = versionCode ?: return Backend.error(404, "NOT_FOUND", "no release published")
        val apk = apk(versionCode, !unsigned)
        return JSONObject()
            .put("schemaVersion", 1)
            .put("channel", "parity")
            .put("applicationId", APPLICATION_ID)
            .put("versionCode", versionCode)
            .put("versionName", "$versionCode.0.0")
            .put("minSdk", MIN_SDK)
            .put("apkUrl", "https://api.updates.example/app-updates/parity/releases/parity-$versionCode.apk")
            .put("sizeBytes", apk.size)
            .put("sha256", MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) })
            .put("publishedAt", Instant.now().toString())
            .put("releaseNotes", JSONArray().put("Version $versionCode"))
            .let { Backend.json(it) }
    }

    fun download(file: String): MockResponse {
        val versionCode = versionCode?.takeIf { file == "parity-$it.apk" }
            ?: return Backend.error(404, "NOT_FOUND", "no release $file")
        val bytes = apk(versionCode, !unsigned).copyOf()
        if (corruptDownloads) bytes[bytes.size / 2] = (bytes[bytes.size / 2] + 1).toByte()
        val response = MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
            .setBody(Buffer().write(bytes))
        return if (dropDownloads) response.setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY) else response
    }

    companion object {
        const val APPLICATION_ID = "com.belnefen.lightcontrol"
        const val MIN_SDK = 26
        private const val FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk"

        /** The certificate every served APK is signed with. */
        val signer: HeldCertificate by lazy { HeldCertificate.Builder().commonName("update stand-in").rsa2048().build() }
        private val built = mutableMapOf<Pair<Long, Boolean>, ByteArray>()

        /**
         * A payload of 1.2 MB makes the download report its progress more than once (the app
         * reports every 512 KiB).
         */
        @Synchronized
        fun apk(code: Long, signed: Boolean): ByteArray = built.getOrPut(code to signed) {
            val dir = Files.createTempDirectory("update-apk").toFile()
            try {
                File(dir, "AndroidManifest.xml").writeText(
                    """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$APPLICATION_ID"
                    |    android:versionCode="$code" android:versionName="$code.0.0">
                    |    <uses-sdk android:minSdkVersion="$MIN_SDK" android:targetSdkVersion="34"/>
                    |    <application/>
                    |</manifest>""".trimMargin(),
                )
                File(dir, "assets").mkdir()
                File(dir, "assets/payload.bin").writeBytes(Random(code).nextBytes(1_200_000))
                val unsigned = File(dir, "unsigned.apk")
                val aapt = ProcessBuilder(
                    "aapt", "package", "-f", "-M", "$dir/AndroidManifest.xml", "-I", FRAMEWORK_RES,
                    "-A", "$dir/assets", "-F", unsigned.path,
                ).redirectErrorStream(true).start()
                val log = aapt.inputStream.bufferedReader().readText()
                check(aapt.waitFor() == 0) { "aapt: $log" }
                if (!signed) return@getOrPut unsigned.readBytes()
                val signed = File(dir, "signed.apk")
                val config = ApkSigner.SignerConfig.Builder("standin", KeyConfig.Jca(signer.keyPair.private), listOf(signer.certificate)).build()
                ApkSigner.Builder(listOf(config)).setInputApk(unsigned).setOutputApk(signed)
                    .setMinSdkVersion(MIN_SDK).setV1SigningEnabled(false).setV2SigningEnabled(true)
                    .setV3SigningEnabled(false).build().sign()
                signed.readBytes()
            } finally {
                dir.deleteRecursively()
            }
        }
    }
}

private val servers = WeakHashMap<Backend, UpdateServer>()

/** The update server of this backend, with its published release. */
val Backend.updates: UpdateServer get() = synchronized(servers) { servers.getOrPut(this) { UpdateServer() } }

fun Backend.updateRoutes() {
    route("GET", "/app-updates/parity/latest.json") { updates.manifest() }
    route("GET", "/app-updates/parity/releases/([A-Za-z0-9_-]+\\.apk)") { call -> updates.download(call.groups[0]) }
}
