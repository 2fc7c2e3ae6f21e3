/*
 * Holds a saved device's address, naming flags, avatar crop settings and last-connected time.
 */
package com.belnefen.lightcontrol.devices

data class RememberedDevice(
    val address: String,
    val name: String,
    val profileKey: String,
    val lastConnected: Long,
    val avatarUri: String? = null,
    val avatarZoom: Float = 1f,
    val avatarX: Float = 0f,
    val avatarY: Float = 0f,
    val verifiedA3: Boolean = false,
    val broadcastName: String? = null,
    val customName: Boolean = false,
) {
    /**
     * This is recomputed on each read from the naming fields via A3DisplayName.
     */
    val displayName: String
        get() = A3DisplayName.resolve(name, verifiedA3, broadcastName, customName)
}
