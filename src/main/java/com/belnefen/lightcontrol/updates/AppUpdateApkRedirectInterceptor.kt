/*
 * Follows at most one redirect of an APK download, after checking its Location target; destination
 * validates both URLs, and intercept closes the first response before sending the redirected
 * request and rejects any second redirect.
 */
package com.belnefen.lightcontrol.updates

import java.io.IOException
import java.net.URI

import okhttp3.Interceptor
import okhttp3.Response

/** Follows a single APK redirect, and only when it points into the trusted release directory. */
class AppUpdateApkRedirectInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val first = chain.proceed(request)
        // Non-redirect responses pass through untouched.
        if (first.code !in redirects) return first
        val redirected = try {
            destination(request.url.toString(), first.header("Location"))
        } finally {
            // Runs even when validation throws, releasing the first response.
            first.close()
        }
        val response = chain.proceed(request.newBuilder().url(redirected).build())
        if (response.code in redirects) {
            response.close()
            throw IOException("更新下载地址发生重复跳转")
        }
        return response
    }

    companion object {
        private val redirects = setOf(301, 302, 303, 307, 308)

        internal fun destination(original: String, location: String?): String = try {
            AppUpdateProtocol.requireApkUrl(original)
            val source = URI(original)
            // Source must be off the download host and target on it, so only one hop into that
            // host passes.
            require(source.host != "download.updates.example")
            val target = location ?: error("missing location")
            AppUpdateProtocol.requireApkUrl(target)
            val validated = URI(target)
            require(validated.host == "download.updates.example")
            // Target keeps the source file name: .../a/app.apk must redirect to
            // .../releases/app.apk.
            require(
                validated.rawPath == "/app-site/android-updates/parity/releases/${source.rawPath.substringAfterLast('/')}",
            )
            target
        } catch (error: Exception) {
            throw IOException("更新包跳转地址不受信任", error)
        }
    }
}
