/*
 * Chooses a write type the characteristic supports, or null when none fits. Explicit requests are
 * kept only if supported. AUTO takes response when it is preferred and supported, otherwise
 * no-response, otherwise response.
 */
package com.belnefen.lightcontrol.ble

import com.belnefen.lightcontrol.protocol.LightWriteType

internal object BleWriteTypeResolver {
    fun resolve(
        requested: LightWriteType,
        preferResponse: Boolean,
        supportsResponse: Boolean,
        supportsNoResponse: Boolean,
    ): LightWriteType? = when (requested) {
        LightWriteType.WITH_RESPONSE ->
            requested.takeIf { supportsResponse }

        LightWriteType.WITHOUT_RESPONSE ->
            requested.takeIf { supportsNoResponse }

        LightWriteType.AUTO -> when {
            preferResponse && supportsResponse ->
                LightWriteType.WITH_RESPONSE

            supportsNoResponse ->
                LightWriteType.WITHOUT_RESPONSE

            supportsResponse ->
                LightWriteType.WITH_RESPONSE

            else -> null
        }
    }
}
