/*
 * Binds a single notice to a lazy-list row by drawing HomeNotificationRow. Taps forward the whole
 * notice to onOpenNotification, and deletions forward just notice.id to onDelete.
 */
package com.belnefen.lightcontrol

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class HomeReadNotificationArchiveSheetItem(
    private val notice: HomeNotificationItem,
    private val onOpenNotification: (HomeNotificationItem) -> Unit,
    private val onDelete: (String) -> Unit
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope
    ) {
        HomeNotificationRow(
            item = notice,
            onClick = {
                onOpenNotification(notice)
            },
            onDelete = {
                onDelete(notice.id)
            }
        )
    }
}
