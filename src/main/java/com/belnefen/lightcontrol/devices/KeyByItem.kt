package com.belnefen.lightcontrol.devices

// Maps a grid index to the key of the item at that position.
class KeyByItem(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * An index outside items makes List.get throw IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
