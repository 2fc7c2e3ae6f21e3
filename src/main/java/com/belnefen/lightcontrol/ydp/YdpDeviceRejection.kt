/*
 * Exception that keeps its code string as a readable property and also passes it to the superclass
 * as the message.
 */
package com.belnefen.lightcontrol.ydp

class YdpDeviceRejection(val code: String) : IllegalStateException(code)
