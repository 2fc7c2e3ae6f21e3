/*
 * Pads a list to at least size entries with a fill value.
 */
package com.belnefen.lightcontrol.ui.screens.light

internal fun <T> List<T>.padTo(size: Int, value: T): List<T> {
    if (this.size >= size) return this
    return this + List(size - this.size) { value }
}
