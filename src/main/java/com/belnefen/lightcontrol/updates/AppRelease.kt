/*
 * Describes one published app release: its identity, version, minimum SDK, download location,
 * size, SHA-256 digest and notes.
 */
package com.belnefen.lightcontrol.updates

data class AppRelease(
    val applicationId: String,
    val versionCode: Long,
    val versionName: String,
    val minSdk: Int,
    val apkUrl: String,
    val sizeBytes: Long,
    val sha256: String,
    val publishedAt: String,
    val releaseNotes: List<String>,
)
