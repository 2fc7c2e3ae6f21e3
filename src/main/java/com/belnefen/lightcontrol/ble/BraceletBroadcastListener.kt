/*
 * Callback that receives broadcast status messages as plain strings.
 */
package com.belnefen.lightcontrol.ble

interface BraceletBroadcastListener {
    fun onBroadcastStatus(message: String)
}
