/*
 * Share errors, as IllegalArgumentException subclasses carrying user-facing messages.
 */
package com.belnefen.lightcontrol.studio

class StudioShareException(message: String) : IllegalArgumentException(message)
