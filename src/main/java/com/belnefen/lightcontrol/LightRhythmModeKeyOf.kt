/*
 * Adapts an item key selector to the index-based lookup over items.
 */
package com.belnefen.lightcontrol

private class LightRhythmModeKeyOf(private val key: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = key(items[index])

}
