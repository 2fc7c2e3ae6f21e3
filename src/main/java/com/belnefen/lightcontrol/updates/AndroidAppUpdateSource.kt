/*
 * Checks for app updates, downloads them and verifies them over HTTPS. check fetches a release
 * description capped at 64 KiB and hands it to AppUpdateProtocol.parse along with the installed
 * package name, version code and SDK level. download streams the APK into a cache directory
 * through AppUpdateTransfer.copyVerified and then inspects the archive. verify rehashes a stored
 * file and repeats the archive checks. Both network calls go through request, which turns OkHttp's
 * callback into a cancellable coroutine and gives each body consumer a liveness check.
 */
package com.belnefen.lightcontrol.updates

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import com.belnefen.lightcontrol.network.ApiConfig
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class AndroidAppUpdateSource(context: Context) : AppUpdateSource {
    private val app = context.applicationContext

    /**
     * The base client follows no redirects and never retries. Its five-minute callTimeout is
     * replaced per call in request, so any 3xx status reaches the status check as a failure.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(5, TimeUnit.MINUTES)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .build()

    // APK downloads go through the interceptor that handles the redirect to the package file.
    private val downloadClient = client.newBuilder()
        .addInterceptor(AppUpdateApkRedirectInterceptor())
        .build()

    /**
     * The installed package is read once, with signing data, so every archive is compared against
     * the same version code and certificate fingerprints.
     */
    private val current = app.packageManager.getPackageInfo(app.packageName, signatureFlags())
    /**
     * A null versionName becomes an empty string.
     */
    val versionName: String = current.versionName.orEmpty()
    val versionCode: Long = code(current)

    /**
     * The directory is created on first download. Files in it come from createTempFile, so
     * concurrent downloads get distinct names.
     */
    private val directory = File(app.cacheDir, "AppUpdates/verified")

    override suspend fun check(): AppRelease? {
        // The unique query parameter keeps intermediate caches from serving stale release info.
        val url = ApiConfig.url("https://updates.example/app-updates/parity/latest.json") +
            "?t=${System.currentTimeMillis()}-${UUID.randomUUID()}"
        val request = Request.Builder()
            .url(url)
            .header("Cache-Control", "no-cache, no-store")
            .header("Pragma", "no-cache")
            .build()
        return request(request, timeoutSeconds = 20L) { response, active ->
            val body = response.body ?: throw IOException("更新服务返回空内容")
            // A declared length is rejected early. An unknown length (-1) passes here and is
            // bounded by the loop check below.
            if (body.contentLength() > 65536L) {
                throw IllegalArgumentException("更新信息过大")
            }
            val content = body.byteStream().use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                // bytes stays null when the loop ends because active() returned false, which turns
                // into a CancellationException instead of a partial parse.
                var bytes: ByteArray? = null
                while (active()) {
                    val read = input.read(buffer)
                    if (read < 0) {
                        bytes = output.toByteArray()
                        break
                    }
                    // For example, 63,000 bytes already buffered plus a 4,096-byte read gives
                    // 67,096, which exceeds 65,536 and throws before the write.
                    if (output.size() + read > 65536L) {
                        throw IllegalArgumentException("更新信息过大")
                    }
                    output.write(buffer, 0, read)
                }
                (bytes ?: throw CancellationException()).toString(Charsets.UTF_8)
            }
            // The parsed result is what check returns.
            AppUpdateProtocol.parse(content, app.packageName, versionCode, Build.VERSION.SDK_INT)
        }
    }

    override suspend fun download(release: AppRelease, onProgress: (Long) -> Unit): File {
        AppUpdateProtocol.requireApkUrl(release.apkUrl)
        // The accepted range is 1 byte to 512 MiB (536,870,912 bytes). A zero or negative size is
        // rejected before any connection is made.
        require(release.sizeBytes in 1..536870912L) { "更新包大小无效" }
        val request = Request.Builder()
            // The rules above apply to the release's URL; the server setting only relocates it.
            .url(ApiConfig.url(release.apkUrl))
            .header("Cache-Control", "no-store")
            .header("Accept-Encoding", "identity")
            .build()
        // Passing File::delete means a file finished after the caller cancelled is removed and not
        // leaked.
        return request(request, timeoutSeconds = 300L, apkDownload = true, discardResult = File::delete) { response, active ->
            if (!directory.isDirectory && !directory.mkdirs()) {
                throw IllegalStateException("无法创建更新下载目录")
            }
            val file = File.createTempFile("update-", ".apk", directory)
            try {
                val body = response.body ?: throw IOException("更新包内容为空")
                // An unknown length (-1) is not rejected at this point. Only a declared length
                // that differs from the release is refused.
                if (body.contentLength() != -1L && body.contentLength() != release.sizeBytes) {
                    throw IllegalArgumentException("更新包大小与发布信息不一致")
                }
                body.byteStream().use { input ->
                    file.outputStream().use { output ->
                        AppUpdateTransfer.copyVerified(input, output, release, active, onProgress)
                    }
                }
                verifyArchive(file, release)
                // If cancellation arrives after verification, the catch below still deletes the
                // file.
                if (!active()) throw CancellationException()
                file
            } catch (throwable: Throwable) {
                file.delete()
                throw throwable
            }
        }
    }

    override suspend fun verify(file: File, release: AppRelease) {
        withContext(Dispatchers.IO) {
            // The size checks run before hashing, so a truncated or replaced file fails quickly.
            require(file.isFile && file.length() == release.sizeBytes &&
                release.sizeBytes <= 536870912L) { "更新包已失效，请重新下载" }
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    // Checking for cancellation in each 64 KiB round lets a large hash stop early.
                    ensureActive()
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            // The comparison is case-sensitive against lowercase hex from hex(), so release.sha256
            // must be lowercase to match.
            require(hex(digest.digest()) == release.sha256) { "更新包校验失败，请重新下载" }
            verifyArchive(file, release)
        }
    }

    /**
     * The package id is checked first, then the archive is parsed. A missing applicationInfo maps
     * minSdk to Int.MAX_VALUE, which the protocol check receives as an unsatisfiable requirement.
     */
    internal fun verifyArchive(file: File, release: AppRelease) {
        require(release.applicationId == app.packageName) { "更新包不适用于当前应用" }
        val archive = app.packageManager.getPackageArchiveInfo(file.absolutePath, signatureFlags())
            ?: throw IllegalStateException("无法读取安装包，请重新下载")
        // Only strictly newer versions pass. For example, installed 41 and release 41 gives "no
        // need to install".
        require(release.versionCode > versionCode) { "该版本无需安装" }
        AppUpdateProtocol.requireArchive(
            release,
            archive.packageName,
            code(archive),
            archive.applicationInfo?.minSdkVersion ?: Int.MAX_VALUE,
            Build.VERSION.SDK_INT,
            signers(archive),
            signers(current)
        )
    }

    private suspend fun <T> request(
        request: Request,
        timeoutSeconds: Long,
        apkDownload: Boolean = false,
        discardResult: (T) -> Unit = {},
        consume: (Response, () -> Boolean) -> T
    ): T = suspendCancellableCoroutine<T> { continuation ->
        val call = (if (apkDownload) downloadClient else client).newCall(request)
        // This replaces the client's callTimeout: 20 seconds for check and 300 seconds for
        // download.
        call.timeout().timeout(timeoutSeconds, TimeUnit.SECONDS)
        // Cancelling the call makes OkHttp report a failure. Since the continuation is then no
        // longer active, that failure is dropped.
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                if (continuation.isActive) {
                    continuation.resumeWithException(IOException("无法连接更新服务，请检查网络后重试", e))
                }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val result = response.use { current ->
                        if (!continuation.isActive) throw CancellationException()
                        if (current.code != 200) {
                            throw IllegalStateException("更新服务暂不可用（${current.code}），请稍后重试")
                        }
                        // The consumer polls this lambda to stop reading once the coroutine is
                        // cancelled.
                        consume(current) { continuation.isActive }
                    }
                    // A result delivered after cancellation is discarded (e.g. the downloaded file is deleted).
                    continuation.resume(result) { discardResult(result) }
                } catch (error: Exception) {
                    // Errors raised after cancellation are dropped because the continuation has
                    // already completed.
                    if (continuation.isActive) {
                        continuation.resumeWithException(error)
                    }
                }
            }
        })
    }

    companion object {
        /**
         * API 28 and later use signing-certificate info. Older releases use the deprecated
         * signatures field.
         */
        private fun signatureFlags(): Int =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageManager.GET_SIGNING_CERTIFICATES
            } else {
                @Suppress("DEPRECATION")
                PackageManager.GET_SIGNATURES
            }

        /**
         * longVersionCode exists from API 28. Older releases widen the int versionCode.
         */
        private fun code(info: PackageInfo) =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else {
                @Suppress("DEPRECATION") info.versionCode.toLong()
            }

        // SHA-256 fingerprints of the signing certificates, as lowercase hex.
        private fun signers(info: PackageInfo): Set<String> {
            // A package without signing data yields an empty set.
            val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.signingInfo?.apkContentsSigners ?: emptyArray()
            } else {
                @Suppress("DEPRECATION") info.signatures ?: emptyArray()
            }
            return signatures.map { hex(MessageDigest.getInstance("SHA-256").digest(it.toByteArray())) }.toSet()
        }

        /**
         * Each byte becomes two lowercase hex digits. For example, bytes 0x0A and 0xFF become
         * "0aff", with negative bytes formatted unsigned.
         */
        internal fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
    }
}
