/*
 * Lists whether effects can be used, with a notice text when not.
 */
package com.belnefen.lightcontrol

enum class LightEffectCapabilityStatus(val notice: String?) {
    Ready(null),
    NoTarget("请先连接或选择可控制设备。"),
    MixedProtocol("群组控制或不同设备控制时，不支持使用特效。"),
    ;

    val isReady: Boolean
        get() = this == Ready
}
