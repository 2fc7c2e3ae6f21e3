/*
 * Describes one downloadable firmware release for a target and turns its numeric version into
 * display text.
 */
package com.belnefen.lightcontrol.ydp

data class YdpRelease(
    val target: YdpFirmwareTarget,
    val version: Long,
    val url: String,
    val size: Int,
    val sha256: String,
    val notes: String
) {
    /**
     * Bluetooth versions split decimally, so 10203 becomes 1.2.3; other targets show eight-digit
     * uppercase hex.
     */
    val versionText: String
        get() = if (target == YdpFirmwareTarget.Bluetooth) {
            "${version / 10000}.${(version / 100) % 100}.${version % 100}"
        } else {
            String.format("%08X", version)
        }
}
