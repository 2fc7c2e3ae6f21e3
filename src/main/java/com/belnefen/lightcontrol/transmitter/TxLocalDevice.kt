/*
 * Plain value holder pairing an id and name with a host and deviceID.
 */
package com.belnefen.lightcontrol.transmitter

data class TxLocalDevice(val id: String, val name: String, val host: String, val deviceID: String)
