package com.belnefen.lightcontrol

/** Editor panels that belong to one selected A3 device. */
internal enum class A3EditorKind(val title: String) {
    /**
     * Declaration order here is the order entries returns them in.
     */
    MULTI("多灯控制"),
    MICROPHONE("设备麦克风"),
    TIMERS("设备定时"),
    DETAILS("设备信息与高级设置")
}
