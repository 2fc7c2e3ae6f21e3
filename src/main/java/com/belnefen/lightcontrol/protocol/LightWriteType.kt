/*
 * Write mode choices: AUTO, or an explicit with-response or without-response write.
 */
package com.belnefen.lightcontrol.protocol

enum class LightWriteType {
    AUTO,
    WITH_RESPONSE,
    WITHOUT_RESPONSE,
}
