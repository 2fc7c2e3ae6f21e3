package com.belnefen.lightcontrol.devices

// Maps a grid index to the content type of the item at that position.
class ContentTypeByItem(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * The index must lie within items, or the lookup throws.
     */
    override fun invoke(index: Int): Any = contentType(items[index])
}
