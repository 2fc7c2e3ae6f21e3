/*
 * Maps a grid index to the key of the item at that index.
 */
package com.belnefen.lightcontrol.ydp

class YdpEffectKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
