/*
 * Wraps one notification as a lazy-list item: when invoked inside a LazyItemScope it draws a
 * HomeNotificationRow. Tapping the row hands the whole notification to onOpenNotification, while
 * deleting passes only its id.
 */
package com.belnefen.lightcontrol

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class HomeReadNotificationArchivePageItem(
    private val notification: HomeNotificationItem,
    private val onOpenNotification: (HomeNotificationItem) -> Unit,
    private val onDelete: (String) -> Unit
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope
    ) {
        HomeNotificationRow(
            item = notification,
            onClick = {
                onOpenNotification(notification)
            },
            onDelete = {
                onDelete(notification.id)
            }
        )
    }
}
