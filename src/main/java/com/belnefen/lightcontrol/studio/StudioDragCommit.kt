package com.belnefen.lightcontrol.studio

/**
 * Separates continuous drag previews from the single commit boundary. Only the
 * matching active owner may take its final candidate, and only once.
 */
internal class StudioDragCommit<T>(
    private val owner: Any,
    private val scope: Any?,
    private val original: T
) {
    private var candidate: T? = null
    private var active = true

    /**
     * The owner is matched by identity and the scope by equality.
     */
    fun accepts(current: Any, currentScope: Any?): Boolean =
        active && current === owner && currentScope == scope

    fun preview(value: T) {
        // Previews after cancel or finish are ignored.
        if (active) candidate = value
    }

    fun cancel() {
        active = false
        candidate = null
    }

    /** Returns a changed value only when this drag is still active, within scope, and enabled. */
    fun finish(current: Any, currentScope: Any?, enabled: Boolean): T? {
        // Null if disabled, if another owner or scope asks, if nothing was previewed, or if the
        // value is back at the original. A second finish always returns null.
        val value = if (
            enabled && accepts(current, currentScope) && candidate != original
        ) candidate else null
        cancel()
        return value
    }
}
