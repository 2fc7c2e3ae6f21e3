/*
 * Enumerates two creative features, each pairing an identifier string with a display title.
 */
package com.belnefen.lightcontrol.access

enum class CreativeFeature(val id: String, val title: String) {
    EDITOR("lightEditor", "夭光编光器"),
    PLAYER("recordPlayer", "灯光唱片机")
}
