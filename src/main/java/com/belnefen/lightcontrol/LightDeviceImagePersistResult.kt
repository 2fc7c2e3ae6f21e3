package com.belnefen.lightcontrol

/**
 * Carries an optional image URI string together with a status text.
 */
internal data class LightDeviceImagePersistResult(
    val uriString: String?,
    val status: String,
)
