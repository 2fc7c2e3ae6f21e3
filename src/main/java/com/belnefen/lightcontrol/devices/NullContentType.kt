/*
 * Content-type function returning null for every item, whatever its type.
 */
package com.belnefen.lightcontrol.devices

object NullContentType : (Any?) -> Any? {
    override fun invoke(itemType: Any?): Any? = null
}
