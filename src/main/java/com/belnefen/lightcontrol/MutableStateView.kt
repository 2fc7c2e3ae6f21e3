package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

/** A state whose reads and writes go through [get] and [set]: a view of other holders or of a callback. */
internal fun <T> mutableStateView(get: () -> T, set: (T) -> Unit): MutableState<T> = object : MutableState<T> {
    override var value: T
        get() = get()
        set(next) = set(next)
    override fun component1(): T = value
    override fun component2(): (T) -> Unit = set
}
