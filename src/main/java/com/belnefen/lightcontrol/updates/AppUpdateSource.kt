package com.belnefen.lightcontrol.updates

import java.io.File

/** Boundary between the update workflow and the place releases come from. */
interface AppUpdateSource {
    /**
     * Nullable so "nothing newer" is a normal result rather than an error.
     */
    suspend fun check(): AppRelease?
    suspend fun download(release: AppRelease, onProgress: (Long) -> Unit): File
    suspend fun verify(file: File, release: AppRelease)
}
