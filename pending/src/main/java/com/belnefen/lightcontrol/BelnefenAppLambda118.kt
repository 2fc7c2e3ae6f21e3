/*
 * Wraps the node list state so that calling it as a () -> Unit runs BelnefenAppBodies.lambda118
 * with that state.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState

class BelnefenAppLambda118(
    val key23Nodes: MutableState<List<RelationshipNode>>
) : () -> Unit {

    override fun invoke() {
        BelnefenAppBodies.lambda118(this.key23Nodes)
    }

    companion object {
        @JvmStatic
        fun create(key23Nodes: MutableState<List<RelationshipNode>>): BelnefenAppLambda118 =
            BelnefenAppLambda118(key23Nodes)
    }
}
