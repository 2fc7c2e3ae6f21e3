/*
 * Callback that receives LightBleEvent values; as a fun interface, a lambda can implement it.
 */
package com.belnefen.lightcontrol.ble

fun interface LightBleEventListener {
    fun onBleEvent(event: LightBleEvent)
}
