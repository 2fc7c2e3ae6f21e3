package com.belnefen.lightcontrol.ydp

// Default item key selector: items have no explicit key.
object YdpEffectNullKey : (Any?) -> Nothing? {
    /**
     * Ignores the item, so every item gets the same null key.
     */
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
