/*
 * Builds a ToolboxTutorialMedia from a loosely shaped JSON payload, taking each field from the
 * first of several alternative keys. Every image string goes through one normalizer, which
 * unescapes it and rewrites loopback or root-relative paths onto the tutorial-media origin through
 * ApiConfig.url. Benefit texts, links and titles then pass the mediaDisplaySafe word filter.
 * Rejected links become empty strings and rejected titles fall back to fixed defaults.
 */
package com.belnefen.lightcontrol.data.content

import com.belnefen.lightcontrol.network.ApiConfig
import java.net.URI
import java.text.Normalizer
import org.json.JSONArray
import org.json.JSONObject

data class ToolboxTutorialMedia(
    val imageName: String = "",
    val detailImages: List<String> = emptyList(),
    val benefits: List<String> = emptyList(),
    val referenceUrl: String = "",
    val videoUrl: String = "",
    val referenceTitle: String = "查看教程",
    val videoTitle: String = "打开教程",
)

fun readTutorialMedia(payload: JSONObject): ToolboxTutorialMedia {
    /**
     * Only the first key holding a String value is used, so a string under imageUrl wins over
     * later keys even when it is blank.
     */
    val rawImage = payload.firstString(
        "imageUrl",
        "images",
        "imageName"
    ).orEmpty()
    val normalizedImage = rawImage.normalizeTutorialImage()
    /**
     * A LinkedHashSet keeps images in first-seen order across all sources and drops duplicates
     * after normalization.
     */
    val details = linkedSetOf<String>()
    payload.stringArray("detailImageUrls").forEach { details.appendTutorialDetail(it) }
    payload.stringArray("detailImages").forEach { details.appendTutorialDetail(it) }
    val contentWeb = payload.opt("content_web") as? String ?: ""
    /**
     * Each img src value in the optional HTML is added, whether it is quoted with single or double
     * quotes.
     */
    Regex("<img[^>]+src=[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE)
        .findAll(contentWeb)
        .forEach { details.appendTutorialDetail(it.groupValues[1]) }
    payload.optJSONArray("photo")?.let { photos ->
        for (index in 0 until photos.length()) {
            val item = photos.optJSONObject(index) ?: continue
            // Every string found under these keys is added, so a single photo entry can contribute
            // several images.
            listOf("images", "image", "url", "original", "src").forEach { key ->
                (item.opt(key) as? String)?.let { details.appendTutorialDetail(it) }
            }
        }
    }
    (payload.opt("share_images") as? String)?.let { details.appendTutorialDetail(it) }
    /**
     * The main image becomes the only detail image only when no other source produced one, and
     * only if it is an absolute http(s) URL.
     */
    if (details.isEmpty() && normalizedImage.isHttpImage()) {
        details.appendTutorialDetail(normalizedImage)
    }
    val benefits = payload
        .stringArray("benefits")
        .map { it.trim() }
        .filter {
            it.isNotEmpty() &&
                !it.contains("本地") &&
                !it.contains("联调") &&
                it.mediaDisplaySafe()
        }
        .ifEmpty { listOf("安全提醒", "拆装步骤", "灯效检查") }
        .toMutableList()
    /**
     * Inventory of any JSON type is appended after the fallback, so it is added even to the
     * default labels.
     */
    if (payload.has("inventory") && !payload.isNull("inventory")) {
        benefits += "库存 ${payload.opt("inventory")}"
    }
    return ToolboxTutorialMedia(
        imageName = normalizedImage,
        detailImages = details.toList(),
        benefits = benefits.distinct(),
        referenceUrl = payload
            .firstString(
                "xiaohongshuURL",
                "xiaohongshuUrl",
                "xhsURL",
                "referenceURL",
                "referenceUrl",
                "tutorialReferenceURL"
            )
            .safeTutorialLink(),
        videoUrl = payload
            .firstString("videoURL", "videoUrl", "douyinURL", "douyinUrl")
            .safeTutorialLink(),
        referenceTitle = payload
            .firstString(
                "xiaohongshuButtonTitle",
                "tutorialReferenceButtonTitle",
                "secondaryTutorialButtonTitle"
            )
            .safeMediaTitle("查看教程"),
        videoTitle = payload
            .firstString(
                "videoButtonTitle",
                "tutorialVideoButtonTitle",
                "primaryTutorialButtonTitle"
            )
            .safeMediaTitle("打开教程")
    )
}

/**
 * Blank results and failed root-path conversions normalize to empty and are skipped.
 */
private fun MutableSet<String>.appendTutorialDetail(value: String) {
    value.normalizeTutorialImage().takeIf { it.isNotEmpty() }?.let(::add)
}

private fun JSONObject.firstString(vararg keys: String): String? {
    // Non-string values, such as numbers, are skipped rather than converted.
    keys.forEach { key -> (opt(key) as? String)?.let { return it } }
    return null
}

// Returns an empty list unless every element of the array is a string.
private fun JSONObject.stringArray(key: String): List<String> {
    val array = opt(key) as? JSONArray ?: return emptyList()
    return buildList {
        // The return exits the whole function, so one non-string element discards the elements
        // already collected.
        for (index in 0 until array.length()) add(array.opt(index) as? String ?: return emptyList())
    }
}

private fun String.normalizeTutorialImage(): String {
    // Unescapes JSON-escaped slashes and HTML "&amp;" before any check.
    val value = replace("\\/", "/").replace("&amp;", "&").trim()
    if (value.isEmpty()) return ""
    if (value.isHttpImage()) {
        // An http(s) value that cannot be parsed as a URI is kept unchanged.
        runCatching { URI(value) }.getOrNull()?.let { uri ->
            // Loopback image URLs are rewritten onto the public API origin.
            if (uri.host in setOf("localhost", "127.0.0.1", "0.0.0.0")) {
                return buildString {
                    append(ApiConfig.url("https://api.tutorial-media.example"))
                    append(uri.rawPath ?: "")
                    uri.rawQuery?.let { append("?$it") }
                    uri.rawFragment?.let { append("#$it") }
                }
            }
            return value
        }
        return value
    }
    return if (value.startsWith("/")) {
        // A path such as /img/a.png is encoded against the fixed host, and any URI error yields an
        // empty string.
        runCatching {
            ApiConfig.url(URI("https", "api.tutorial-media.example", value, null, null).toASCIIString())
        }.getOrDefault("")
    } else {
        // Bare names without a scheme or leading slash pass through as they are, so imageName may
        // hold a value that is not a URL.
        value
    }
}

private fun String.isHttpImage(): Boolean =
    startsWith("http://") || startsWith("https://")

/**
 * Only trimmed http(s) links that pass the word filter and contain no blocklist entry, compared
 * case-insensitively, are returned. Anything else becomes empty.
 */
private fun String?.safeTutorialLink(): String {
    val link = orEmpty().trim()
    val blocked = listOf("广播手环", "广播检查", "jj20")
    return if (
        link.isHttpImage() &&
        link.mediaDisplaySafe() &&
        blocked.none { link.contains(it, ignoreCase = true) }
    ) {
        link
    } else {
        ""
    }
}

private fun String?.safeMediaTitle(fallback: String): String {
    val value = orEmpty().trim()
    // Blank or filtered titles are replaced by the caller's fallback.
    return if (value.isNotEmpty() && value.mediaDisplaySafe()) value else fallback
}

private fun String.mediaDisplaySafe(): Boolean {
    // NFD decomposition followed by removing combining marks strips accents, so "Móck" becomes
    // "mock" and is rejected.
    val normalized = Normalizer.normalize(this, Normalizer.Form.NFD)
        .replace("\\p{M}".toRegex(), "")
        .lowercase()
    return listOf("测试", "演示", "示例", "天光", "shopxo", "bagisto", "mock")
        .none { normalized.contains(it) }
}
