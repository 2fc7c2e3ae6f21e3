package com.belnefen.lightcontrol.ydp

/**
 * A change was sent but the device never confirmed it (its reply timed out), so whether it took
 * effect is unknown until the state is read again.
 */
class YdpMutationUnconfirmedException(cause: Throwable) :
    IllegalStateException("设备未确认本次修改，正在重新读取设备状态", cause)
