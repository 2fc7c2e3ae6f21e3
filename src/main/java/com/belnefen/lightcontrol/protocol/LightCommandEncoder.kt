/*
 * Encodes a LightCommand for a protocol profile and a device name that may be unknown.
 */
package com.belnefen.lightcontrol.protocol

interface LightCommandEncoder {
    fun encode(
        profile: LightProtocolProfile,
        deviceName: String?,
        command: LightCommand
    ): LightCommandEncodeResult
}
