/*
 * Maps a grid index to the content type of the item at that index.
 */
package com.belnefen.lightcontrol.ydp

class YdpEffectContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
