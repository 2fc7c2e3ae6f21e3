package com.belnefen.lightcontrol.ydp

// Thrown when the device does not acknowledge in time; the outcome of the
// operation is unknown, so the user is asked to refresh the state.
class YdpAckTimeout : IllegalStateException("设备回应超时，操作结果尚未确认；请刷新状态")
