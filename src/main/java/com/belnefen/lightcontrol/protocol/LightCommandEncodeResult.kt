/*
 * The result of encoding: either the encoded command, or a reason it cannot be encoded.
 */
package com.belnefen.lightcontrol.protocol

sealed interface LightCommandEncodeResult {
    data class Success(val command: EncodedLightCommand) : LightCommandEncodeResult

    data class Unsupported(val reason: String) : LightCommandEncodeResult
}
