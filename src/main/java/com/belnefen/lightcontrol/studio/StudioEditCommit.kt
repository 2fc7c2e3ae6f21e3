package com.belnefen.lightcontrol.studio

import org.json.JSONArray
import org.json.JSONObject
import java.math.BigDecimal

/** Revalidates and reconciles one Studio edit against a confirmed old program. */
internal object StudioEditCommit {
    fun prepare(
        old: StudioProgram,
        scope: StudioRange?,
        preserveGroups: Boolean,
        transform: (StudioProgram) -> StudioProgram
    ): StudioProgram {
        val next = transform(old)
        // The transform must keep the program id; otherwise this throws IllegalArgumentException.
        require(next.id == old.id) { "当前编辑节目已改变，请重试。" }
        // With a scope, the edit passes only when groups are preserved and the scope permits it,
        // because && binds tighter than ||.
        require(
            scope == null || preserveGroups && StudioEditingScope.permits(next, old, scope)
        ) { "正在编辑重复组，请先取消锁定后再编辑其他位置。" }
        // An unchanged edit keeps the old instance and skips repeat-group reconciliation.
        if (sameContent(next, old)) return old
        val reconciled = if (preserveGroups) StudioRepeatGroups.reconcile(next, old) else next
        // A reconcile that ends with the old content keeps the old instance.
        return if (reconciled !== next && sameContent(reconciled, old)) old else reconciled
    }

    /**
     * "modified" is dropped from both JSON copies, so a differing modified field alone never
     * counts as a change.
     */
    private fun sameContent(left: StudioProgram, right: StudioProgram): Boolean =
        left === right || left.clips == right.clips &&
            left.durationMs == right.durationMs &&
            left.sourceStartMs == right.sourceStartMs &&
            left.lightAdvanceMs == right.lightAdvanceMs &&
            left.audioFilename == right.audioFilename &&
            sameJson(left.json().apply { remove("modified") }, right.json().apply { remove("modified") })

    private fun sameJson(left: Any?, right: Any?): Boolean = when {
        // Handles exact primitives and every JSON singleton (including JSONObject.NULL).
        left == right -> true
        // Key order is ignored: equal length plus every left key matching on the right.
        left is JSONObject && right is JSONObject -> left.length() == right.length() &&
            left.keys().asSequence().all { right.has(it) && sameJson(left.opt(it), right.opt(it)) }
        left is JSONArray && right is JSONArray -> left.length() == right.length() &&
            (0 until left.length()).all { sameJson(left.opt(it), right.opt(it)) }
        // Numbers compare by value, so 1 and 1.0 match. A value BigDecimal cannot parse counts as
        // different.
        left is Number && right is Number -> runCatching {
            BigDecimal(left.toString()).compareTo(BigDecimal(right.toString())) == 0
        }.getOrDefault(false)
        else -> false
    }
}
