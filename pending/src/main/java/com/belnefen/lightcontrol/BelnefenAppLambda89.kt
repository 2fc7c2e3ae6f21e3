/*
 * Holds the two inventory-viewer state holders and forwards both to BelnefenAppKt.invokeLambda$89
 * when invoked.
 */
package com.belnefen.lightcontrol

import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function0

class BelnefenAppLambda89(
    val `$viewingInventoryItem`: MutableState<InventoryItem?>,
    val `$inventoryPreviewIndex`: MutableState<Int?>
) : Function0<Unit> {
    /**
     * Swapping these two arguments would not compile, since the holders carry different value
     * types.
     */
    override fun invoke() = BelnefenAppKt.`invokeLambda$89`(`$viewingInventoryItem`, `$inventoryPreviewIndex`)

    companion object {
        @JvmStatic
        fun create(`$viewingInventoryItem`: MutableState<InventoryItem?>, `$inventoryPreviewIndex`: MutableState<Int?>): BelnefenAppLambda89 = BelnefenAppLambda89(`$viewingInventoryItem`, `$inventoryPreviewIndex`)
    }
}
