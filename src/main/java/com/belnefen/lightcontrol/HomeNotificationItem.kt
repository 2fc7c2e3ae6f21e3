/*
 * Holds one home notification; each new item counts as unread unless unread is passed as false.
 */
package com.belnefen.lightcontrol

data class HomeNotificationItem(
    val id: String,
    val category: String,
    val title: String,
    val detail: String,
    val time: String,
    val unread: Boolean = true,
)
