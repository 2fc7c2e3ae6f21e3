/*
 * Bundles a callback, the relationshipX state and the node list state so that each invoke passes
 * all three to BelnefenAppBodies.lambda117.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

/**
 * relationshipX here is a MutableState, unlike the read-only State that the 27-handle wrappers
 * capture.
 */
class BelnefenAppLambda117(
    val setRelationshipX: () -> Unit,
    val relationshipX: MutableState<GraphPositions>,
    val key23Nodes: MutableState<List<RelationshipNode>>
) : Function0<Unit> {

    override fun invoke() {
        BelnefenAppBodies.lambda117(this.setRelationshipX, this.relationshipX, this.key23Nodes)
    }

    companion object {
        @JvmStatic
        fun create(
            setRelationshipX: () -> Unit,
            relationshipX: MutableState<GraphPositions>,
            key23Nodes: MutableState<List<RelationshipNode>>
        ): BelnefenAppLambda117 =
            BelnefenAppLambda117(setRelationshipX, relationshipX, key23Nodes)
    }
}
