package com.belnefen.lightcontrol

// Default key selector: grid items get no explicit key.
private data object LightRhythmModeNoKey : (Any) -> Any? {

    /**
     * Returns null for every item, so no item supplies a key of its own.
     */
    override fun invoke(item: Any): Any? = null

}
